/*
 * Callbacks taking a user id for a bookmark and a deleted chat.
 */
package com.beltarel.romin.util;

public interface OnBookmarkListener {
    public void onBookmark(String userId);

    public void deletedUserChat(String userId);
}
