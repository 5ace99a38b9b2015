package com.beltarel.romin.fragments;

import android.support.v4.app.Fragment;

/**
 * Placeholder screen: only HomeFragmentActivity.showIncognitoScreen opens it, and popBack steps over it.
 */
public class IncognitoFragment extends Fragment {
}
