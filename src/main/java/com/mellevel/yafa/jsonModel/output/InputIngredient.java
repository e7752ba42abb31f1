/*
 * Pairs an ingredient name with its amount and unit, held as one free-text string; only the name
 * can be read back.
 */
package com.mellevel.yafa.jsonModel.output;

public class InputIngredient {
    private String Name;
    private String AmountAndUnit;

    public void setName(String name) {
        Name = name;
    }

    public void setAmountAndUnit(String amountAndUnit) {
        AmountAndUnit = amountAndUnit;
    }

    public String getName() {
        return Name;
    }
}
