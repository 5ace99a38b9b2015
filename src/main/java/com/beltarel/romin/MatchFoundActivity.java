/*
 * Shows a match screen: the current user's picture beside that of the user passed in the "Data"
 * extra, with a coloured line naming that user. "Start chatting" returns that user to the caller
 * with RESULT_OK; "keep discovering" closes the screen with no result.
 */
package com.beltarel.romin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarel.romin.model.UserData;

public class MatchFoundActivity extends AppCompatActivity {
    private ImageView user1Iv,user2Iv;
    private TextView likeEachOtherTv;
    private UserData receiverData,currentUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_found);
        // The intent must carry a Serializable UserData under "Data"; with no extras at all this
        // line throws.
        receiverData = (UserData) getIntent().getExtras().getSerializable("Data");
        currentUser = RominApplication.getInstance().getCurrentUser();
        user1Iv = (ImageView)findViewById(R.id.user1_iv);
        user2Iv = (ImageView)findViewById(R.id.user2_iv);
        RominApplication.getInstance().loadImage(this,currentUser.getProfileURL(), R.drawable.img_noprofile,user1Iv);
        RominApplication.getInstance().loadImage(this,receiverData.getProfileURL(), R.drawable.img_noprofile,user2Iv);
        likeEachOtherTv = (TextView)findViewById(R.id.like_each_other_tv);
        int labelColor = getResources().getColor(R.color.colorAccent);
        // %X of an opaque ARGB colour gives eight hex digits, and dropping the first two removes
        // alpha. Example: 0xFF2196F3 gives "FF2196F3", then "2196F3".
        String colorString=String.format("%X", labelColor).substring(2);
        String formatString = getString(R.string.like_each_other);
        // The format string takes the colour first and the username second; the result is parsed
        // as HTML.
        Spanned textSpanned = Html.fromHtml(String.format(formatString,colorString,receiverData.getUsername()));
        likeEachOtherTv.setText(textSpanned);
        findViewById(R.id.start_chatting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller gets the matched user back under "Data" along with RESULT_OK.
                Intent data = new Intent("ACTION_MOVE_CHAT");
                data.putExtra("Data", receiverData);
                setResult(RESULT_OK,data);
                finish();
            }
        });
        findViewById(R.id.keep_discover_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }
}
