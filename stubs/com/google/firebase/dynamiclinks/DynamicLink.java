// Stand-in for Firebase Dynamic Links (no link service): the "short" link is the long link itself,
// and the preview link is the long link with the parameter d=1.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {
    public static class Builder {
        private Uri longLink;

        Builder() {
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return Tasks.forResult(new ShortDynamicLink(longLink,
                    longLink.buildUpon().appendQueryParameter("d", "1").build()));
        }
    }
}
