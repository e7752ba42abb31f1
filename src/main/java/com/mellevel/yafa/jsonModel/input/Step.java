/*
 * Read-only recipe step: its number and its text.
 */
package com.mellevel.yafa.jsonModel.input;

public class Step
{
    private int StepNum;
    private String Text;
    
    public int getStepNum()
    {
        return StepNum;
    }
    
    public String getText()
    {
        return Text;
    }
}
