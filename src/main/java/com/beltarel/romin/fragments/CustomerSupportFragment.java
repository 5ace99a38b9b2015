/*
 * Reads the message the user typed and wraps it with the user's account details into an HTML mail
 * for SenderTask. SenderTask reports back through OnCompletionListener. On success the fragment
 * shows a toast and leaves through the host activity's popBack.
 */
package com.beltarel.romin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.OnCompletionListener;
import com.beltarel.romin.util.SenderTask;

/**
 * Sends the user's message to the support address by e-mail.
 */
public class CustomerSupportFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_support, container, false);
        final EditText messageEt = (EditText) view.findViewById(R.id.message_et);
        // Leaves without sending; the typed text is discarded with the screen.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageEt.getText().toString().trim();
                // Whitespace-only input counts as empty after trim, so nothing is sent.
                if (message.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.enter_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                UserData user = RominApplication.getInstance().getCurrentUser();
                // The body below escapes the typed text so characters such as < and & show as
                // text, and turns line breaks into HTML line breaks because HTML ignores raw
                // newlines. The appended support_from line carries the username, uid, e-mail and
                // phone.
                String subject = getString(R.string.romin) + " - " + getString(R.string.customer_support);
                // The mail is sent as HTML.
                String body = TextUtils.htmlEncode(message).replace("\n", "<br/>") + "<br/><br/>"
                        + TextUtils.htmlEncode(getString(R.string.support_from, user.getUsername(), user.getUid(), user.getEmail(), user.getPhone()));
                new SenderTask(getActivity(), getString(R.string.support_email), subject, body, new OnCompletionListener() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        // A failed send does nothing here, so the screen and its text stay for
                        // another try.
                        if (isSuccess) {
                            Toast.makeText(getActivity(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                            ((HomeFragmentActivity) getActivity()).popBack();
                        }
                    }
                }).execute();
            }
        });
        return view;
    }
}
