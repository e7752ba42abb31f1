/*
 * Represents one comment with its author, post time, language flag, report state and an optional
 * reply reference. Most fields are read-only; toggleReport and the two reply setters are the only
 * changes this class offers.
 */
package com.mellevel.yafa.jsonModel.input;

public class Comment
{
    private int CommentId;
    private String Text;
    private String Username;
    private boolean UserReported;
    private long PostTime;
    private boolean IsEnglish;
    private String UserImageUrl;
    private String ReplayedUsername;
    private String ReplayedCommentText;
    /**
     * Boxed so it can be null when the comment answers no other comment; unboxing null to int
     * throws NullPointerException.
     */
    private Integer ReplayedCommentId;
    private String UserId;
    
    public int getCommentId()
    {
        return CommentId;
    }
    
    public String getText()
    {
        return Text;
    }
    
    public boolean isUserReported()
    {
        return UserReported;
    }
    
    /**
     * Flips only the local report flag; a second call restores it.
     */
    public void toggleReport()
    {
        UserReported = !UserReported;
    }
    
    public String getUsername()
    {
        return Username;
    }

    public String getUserImageUrl() {
        return UserImageUrl;
    }

    public long getPostTime() {
        return PostTime;
    }

    public boolean isEnglish() {
        return IsEnglish;
    }


    public Integer getReplayedCommentId() {
        return ReplayedCommentId;
    }

    public String getReplayedUsername() {
        return ReplayedUsername;
    }

    public String getReplayedCommentText() {
        return ReplayedCommentText;
    }

    public String getUserId() {
        return UserId;
    }

    public void setReplayedUsername(String replayedUsername) {
        ReplayedUsername = replayedUsername;
    }

    public void setReplayedCommentText(String replayedCommentText) {
        ReplayedCommentText = replayedCommentText;
    }

}
