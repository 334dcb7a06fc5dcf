package com.my.ifly.appservicesinterfaces;

/**
 * Plain data holder for a notification, with public fields and no checks.
 */
public class NotificationInfo {
    public int Id;
    public String Title;
    public String Msg;
    public String Info;
    public boolean IsLocal;
    public int Time;

    /**
     * Id and Time stay 0 and IsLocal stays false; only the string fields are set explicitly.
     */
    public NotificationInfo()
    {
        this.Title = null;
        this.Msg = null;
        this.Info = null;
    }

    public NotificationInfo(int id, String Title, String Message, String info, boolean IsLocal, int Time)
    {
        this.Id = id;
        this.Title = Title;
        this.Msg = Message;
        this.Info = info;
        this.IsLocal = IsLocal;
        this.Time = Time;
    }
}
