/*
 * Buffers notification callbacks until the app registers a delegate, persisting them so they
 * outlive the process. The static part holds a lazily read push token and one event wrapper, which
 * is created when the class initializes. Each event wrapper loads its earlier persisted events in
 * its constructor and then deletes the file. While no external delegate is set, each new event is
 * appended to memory and the whole list is re-serialized to disk. Setting a delegate replays the
 * list in arrival order, then clears both memory and file. The permission wrapper uses the same
 * idea, but keeps only one result and only in memory.
 */
package games.my.mrgs.notifications;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MRGSPushNotificationHandler
{
    private final static String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    /**
     * Empty string means "not read yet", so getToken reads the file again on every call while the
     * token stays empty, for example while no token file exists.
     */
    private static String token = "";
    /**
     * Its constructor runs during class initialization, so it loads and deletes
     * "PushpendingNotifications.buf" before any setDelegate call can reach it.
     */
    private static MRGSPushNotificationDelegateWrappter _delegate = new MRGSPushNotificationDelegateWrappter("Push");

    /**
     * Passes the delegate to the wrapper, which at once replays any buffered events if the
     * delegate is non-null.
     */
    public static void setDelegate(final MRGSPushNotificationDelegate delegate)
    {
        _delegate.setDelegate(delegate);
    }

    /**
     * Returns the wrapper rather than the app's delegate, so events sent through it are buffered
     * while no delegate is set.
     */
    public static MRGSPushNotificationDelegate getDelegate()
    {
        return _delegate;
    }



    /**
     * The token lives under the pasteboard path, not under the writable app path that the event
     * lists use.
     */
    static String getTokenPath(){
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }
    
    /**
     * The first non-empty result is cached; an empty result is not, so a later call retries the
     * read.
     */
    public static String getToken(){
        if(MRGSStringUtils.isEmpty(token)){
            token = readToken();
        }
        return token;
    }
    
    /**
     * Returns "" when the file is missing or decoding yields null; otherwise turns the decoded
     * bytes into text with the platform default charset. The decode key differs from the key used
     * for the event lists.
     */
    static String readToken(){
        byte[] data = MRGSFileManager.readFile(getTokenPath());
        if(data == null){
            return "";
        }
        
        byte[] dekode = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if(dekode == null){
            return "";
        }
        
        return new String(dekode, Charset.defaultCharset());
    }

    /**
     * Writes the whole list each time rather than appending, overwriting the previous file. If
     * serialization throws IOException, nothing is written and the old file stays. Every element,
     * including its payload fields, must be serializable for writeObject to succeed.
     */
    private static <T> void saveList(List<T> list, String file){
        MRGSLog.d("PushNotifications save size: " + list.size());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(list);
        } catch (IOException e) {
            MRGSLog.error(e);
            return;
        }

        // Uses the same key that loadList decodes with; changing one without the other makes saved
        // lists unreadable.
        final byte[] encrypt = MRGS.encode(bos.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(encrypt, MRGSFileManager.getWritableAppPath() + file);
    }

    /**
     * Reverses saveList: read, decode, deserialize. Returns null when the file is missing,
     * decoding fails or deserialization throws, and callers treat null as nothing to restore. The
     * cast to List<T> is unchecked, so the element type is not verified here.
     */
    private static <T> List<T> loadList(final String pathAndFileName)
    {
        MRGSLog.d("PushNotifications load: " + pathAndFileName);

        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + pathAndFileName);
        if(data == null){
            return null;
        }

        byte[] dekode = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        if(dekode == null){
            return null;
        }
        List<T> pendingNotifications = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(dekode);
            ObjectInputStream ois = new ObjectInputStream(bis);
            pendingNotifications = (List<T>)ois.readObject();
        }catch (Exception ex){
            Log.e("MRGService", ex.getMessage(), ex);
        }

        return pendingNotifications;
    }

    /**
     * Removes only the file; the in-memory list is left as it is.
     */
    private static void resetPendingNotifications(final String pathAndFileName)
    {
        MRGSLog.d("PushNotifications reset store");
        MRGSFileManager.deleteFile(MRGSFileManager.getWritableAppPath() + pathAndFileName);
    }

    /**
     * Sits between the SDK and the app's delegate: it forwards events when a delegate is set and
     * buffers them otherwise.
     */
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate
    {
        /**
         * Null until setDelegate receives a non-null delegate; setting it back to null makes later
         * events buffer again.
         */
        private MRGSPushNotificationDelegate _exDelegate;

        /**
         * With the prefix "Push" the file is "PushpendingNotifications.buf". The file is deleted
         * right after loading, so restored events exist only in memory until the next buffered
         * event rewrites the whole list or a delegate drains it.
         */
        public MRGSPushNotificationDelegateWrappter(String prefix)
        {
            _notificationsFile = prefix + "pendingNotifications.buf";
            // Single add, clear, isEmpty and size calls on this list are synchronized by the
            // wrapper.
            _pendingNotify = Collections.synchronizedList(new ArrayList<PendingNotify>());

            List<PendingNotify> notifyList = loadList(_notificationsFile);
            if (notifyList != null){
                _pendingNotify.addAll(notifyList);
                MRGSLog.d("PushNotifications addAll size: " + _pendingNotify.size());
            }

            resetPendingNotifications(_notificationsFile);

        }

        /**
         * Replays buffered events in the order they arrived. Example: stored [click A, receive B]
         * gives the delegate clickOnNotification(A), then the service click notice for A, then
         * receivedNotification(B).
         */
        public void setDelegate(final MRGSPushNotificationDelegate delegate)
        {
            MRGSLog.d("PushNotifications setDelegateEx " + delegate);
            _exDelegate = delegate;

            if(_exDelegate != null && !_pendingNotify.isEmpty()){
                MRGSLog.d(String.format("PushNotifications setDelegateEx has %d pending notifications. Sending to delegate ", _pendingNotify.size()));

                for(PendingNotify pendingNotify : _pendingNotify){
                    switch (pendingNotify._method){
                        case CLICK_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify click");
                            _exDelegate.clickOnNotification(pendingNotify._idNotify,
                                    pendingNotify._title,
                                    pendingNotify._msg,
                                    pendingNotify._developerPayload,
                                    pendingNotify._isLocal);
                            notifyOfClickOnNotification(pendingNotify._developerPayload);
                            break;
                        case RECEIVED_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify receive");
                            _exDelegate.receivedNotification(pendingNotify._idNotify,
                                    pendingNotify._title,
                                    pendingNotify._msg,
                                    pendingNotify._developerPayload,
                                    pendingNotify._isLocal);
                            break;
                    }
                }
                // Memory and file are cleared only after the loop finishes, so if a delegate
                // callback throws, the buffered events are kept.
                _pendingNotify.clear();
                resetPendingNotifications(_notificationsFile);
            }
        }

        /**
         * The metric is recorded for every click, whether it is buffered or forwarded.
         */
        @Override
        public void clickOnNotification(int idNotify, String title, String message, final MRGSMap developerPayload, boolean isLocal)
        {
            MRGSMetrics.addMetric(-7, 1, 0, idNotify);

            // When no delegate is set, the event is stored and the whole list is saved, so the
            // next process start restores it in the constructor.
            if (_exDelegate == null){
                MRGSLog.d("PushNotifications clickOnNotificationGroup store");
                _pendingNotify.add(new PendingNotify(idNotify, title, message, developerPayload, isLocal, PendingNotify.METHOD.CLICK_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }
            if(_exDelegate != null){
                MRGSLog.d("PushNotifications clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotification(idNotify, title, message, developerPayload, isLocal);
            }
            // The service is told of the click in both branches.
            notifyOfClickOnNotification(developerPayload);
        }

        /**
         * Buffered and forwarded like clicks, but with no metric and no service notice.
         */
        @Override
        public void receivedNotification(int idNotify, String title, String message, MRGSMap developerPayload, boolean isLocal)
        {
            if (_exDelegate == null){
                MRGSLog.d("PushNotifications receivedNotification store");
                _pendingNotify.add(new PendingNotify(idNotify, title, message, developerPayload, isLocal, PendingNotify.METHOD.RECEIVED_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }

            if(_exDelegate != null){
                MRGSLog.d("PushNotifications receivedNotification to extended delegate");
                _exDelegate.receivedNotification(idNotify, title, message, developerPayload, isLocal);
            }
        }

        /**
         * Casts the service singleton to MRGServiceImpl; this throws ClassCastException if
         * getInstance returns another implementation.
         */
        private void notifyOfClickOnNotification(MRGSMap developerPayload)
        {
            ((MRGServiceImpl)MRGService.getInstance()).onNotificationClicked(developerPayload);
        }

        /**
         * File name relative to the writable app path.
         */
        private final String _notificationsFile;
        private final List<PendingNotify> _pendingNotify;

        /**
         * One buffered callback, serializable so that saveList can persist the whole list; the
         * fields are set once in the constructor.
         */
        private static class PendingNotify implements Serializable
        {
            /**
             * Chooses which delegate method setDelegate calls during replay.
             */
            enum METHOD
            {
                CLICK_NOTIFICATION,
                RECEIVED_NOTIFICATION
            }

            PendingNotify(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal, METHOD method)
            {
                _idNotify = idNotify;
                _title = title;
                _msg   = msg;
                _isLocal = isLocal;
                _method = method;
                _developerPayload = developerPayload;
            }

            final int    _idNotify;
            final String _title;
            final String _msg;
            final boolean _isLocal;
            final MRGSMap _developerPayload;
            final METHOD _method;
        }

    }

    /**
     * Same buffer-and-replay pattern for grouped clicks, using a plain LinkedList, with no metric
     * and no service notice.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate
    {
        private MRGSPushNotificationGroupDelegate _exDelegate;
        
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public MRGSPushNotificationGroupDelegateWrapper(String prefix)
        {
            // The file name is the prefix followed by "pendingGroupNotifications.buf"; loading
            // then deleting works as in the single-event wrapper.
            _notificationsFile = prefix + "pendingGroupNotifications.buf";
            _pendingNotifications = new LinkedList<>();
            
            List<PendingNotification> notificationList = loadList(_notificationsFile);
            if (notificationList != null){
                _pendingNotifications.addAll(notificationList);
            }

            resetPendingNotifications(_notificationsFile);
        }

        /**
         * Stores and saves the whole list when no delegate is set; otherwise forwards at once.
         */
        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, final List<MRGSMap> developerPayload, boolean isLocal)
        {
            if (_exDelegate == null){
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");
                _pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayload, isLocal));
                saveList(_pendingNotifications, _notificationsFile);
            }
            if(_exDelegate != null){
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotificationGroup(groupId, notificationIds, developerPayload, isLocal);
            }   
        }


        /**
         * Replays each stored group click in order, then clears memory and file, only when a
         * non-null delegate is set and the list is not empty.
         */
        public void setDelegate(final MRGSPushNotificationGroupDelegate delegate)
        {
            MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);
            _exDelegate = delegate;

            if(_exDelegate != null && !_pendingNotifications.isEmpty()) {
                MRGSLog.d(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));

                for(PendingNotification pendingNotification : _pendingNotifications){
                    _exDelegate.clickOnNotificationGroup(pendingNotification._groupId,
                            pendingNotification._notificationIds,
                            pendingNotification._developerPayload,
                            pendingNotification._isLocal);
                }
                _pendingNotifications.clear();
                resetPendingNotifications(_notificationsFile);
            }
        }

        private final String _notificationsFile;
        private final LinkedList<PendingNotification> _pendingNotifications;

        /**
         * One buffered group click; the id and payload lists are serialized along with it.
         */
        private static class PendingNotification implements Serializable
        {

            public PendingNotification(int groupId, List<Integer> notificationId, final List<MRGSMap> developerPayload, boolean isLocal)
            {
                _groupId = groupId;
                _notificationIds = notificationId;
                _isLocal = isLocal;
                _developerPayload = developerPayload;
            }

            final int    _groupId;
            final List<Integer> _notificationIds;
            final boolean _isLocal;
            final List<MRGSMap> _developerPayload;
        }
    }

    /**
     * Holds at most one permission result and delivers it once. Example: granted=false arrives
     * with no listener, so it is stored; setListener(l) then calls l with false and clears the
     * stored value, so a later listener gets nothing until a new result arrives.
     */
    public static class MRGSNotificationPermissionListenerWrapper implements MRGSNotificationPermissionListener
    {
        private MRGSNotificationPermissionListener exListener;
        /**
         * Boxed so that null can mean "no undelivered result".
         */
        private Boolean isGranted;

        public void setListener(final MRGSNotificationPermissionListener listener) {
            MRGSLog.d("PushNotificationCenterAuthorization set listener: " + listener);
            this.exListener = listener;
            if (listener != null && isGranted != null) {
                // The result is delivered to the new listener before the stored value is cleared.
                listener.onGrandNotificationsResult(isGranted);
                isGranted = null;
            }
        }

        @Override
        public void onGrandNotificationsResult(boolean granted) {
            if (exListener == null){
                // A newer result overwrites an undelivered older one.
                isGranted = granted;
            } else {
                exListener.onGrandNotificationsResult(granted);
            }
        }
    }

    /**
     * Callback for a tap on a grouped notification, with the ids and payloads of its members.
     */
    public interface MRGSPushNotificationGroupDelegate
    {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, final List<MRGSMap> developerPayload, boolean isLocal);
    }
    /**
     * Callbacks for taps on and arrival of single notifications.
     */
    public interface MRGSPushNotificationDelegate
    {
        void clickOnNotification(int idNotify, String title, String message, final MRGSMap developerPayload, boolean isLocal);
        void receivedNotification(int idNotify, String title, String message, final MRGSMap developerPayload, boolean isLocal);
    }

    public interface OnShouldShowNotificationListener
    {
        /**
         * Interceptor that return {@code true} if a we must show push notification.
         * @param notification wrapper of data from notification's body
         * @param inForeground {@code true} if app in foreground
         * @return {@code true} if app must show a notification.
         */
        boolean onShouldShowNotification(@NonNull MRGSPushNotification notification, boolean inForeground);
    }

}
