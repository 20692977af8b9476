// Stand-in for the support library's media NotificationCompat, which Maven Central does not serve:
// the framework's Notification.MediaStyle, whose cancel button becomes the notification's delete
// intent.
package android.support.v4.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;

public class NotificationCompat {

    public static class MediaStyle extends android.support.v4.app.NotificationCompat.Style {
        private final Notification.MediaStyle style = new Notification.MediaStyle();
        private boolean showCancelButton;
        private PendingIntent cancelButtonIntent;

        public MediaStyle setMediaSession(MediaSession.Token token) {
            style.setMediaSession(token);
            return this;
        }

        public MediaStyle setShowActionsInCompactView(int... actions) {
            style.setShowActionsInCompactView(actions);
            return this;
        }

        /**
         * In the support library, the cancel button is used only before Lollipop.
         */
        public MediaStyle setShowCancelButton(boolean show) {
            showCancelButton = show;
            return this;
        }

        public MediaStyle setCancelButtonIntent(PendingIntent intent) {
            cancelButtonIntent = intent;
            return this;
        }

        @Override
        protected void apply(Notification.Builder builder) {
            builder.setStyle(style);
            if (showCancelButton) {
                builder.setDeleteIntent(cancelButtonIntent);
            }
        }
    }
}
