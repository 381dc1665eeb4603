/*
 * Shows a fixed, scrollable list of sample phrases and hands the one the user picks back to the
 * screen that launched this activity. setBasicList builds BasicQuote rows that BasicQuoteAdapter
 * renders. Tapping a row opens CustomDialog2 with the phrase filled in. Confirming a non-empty
 * text calls act, which writes it into the launching intent's "msg" extra, returns RESULT_OK and
 * finishes. The second tab opens AiQuote for a result, and a returned message is forwarded to the
 * caller in the same way. The list scroll position is kept in the shared EnSiloApp so that a new
 * instance of this screen can restore it.
 */
package com.pribevex.ensilo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Quote extends AppCompatActivity {
    private static String TAG = "Quote";

    ListView basiclist;

    /**
     * Application object shared with other screens; this class reads and writes its
     * prev_basic_position (list scroll index) and sets its bTurnOnListening flag.
     */
    EnSiloApp enSiloApp;

    /**
     * Holds the most recently created dialog; the three click listeners below read its input field
     * and dismiss it, so it must be set by inputDialog before any of them fire.
     */
    private CustomDialog2 mCustomDialog;

    /**
     * Stays null until setBasicList runs in onCreate; selectAct indexes into it with list
     * positions, so its order must match the adapter's order.
     */
    ArrayList<BasicQuote> basic_orders = null;

    /**
     * One list row: the phrase, a second line of hint text, a mipmap resource name for its icon,
     * and a "1"/other flag that marks a section-header row.
     */
    class BasicQuote {
        private String text;
        private String subtext;
        private String imgpath;
        private String bSubject;

        public BasicQuote(String pText, String pSubText, String pImgpath, String pBSubject) {
            text = pText;
            subtext = pSubText;
            imgpath = pImgpath;
            bSubject = pBSubject;
        }

        public String getText() {
            return text;
        }

        public String getSubtext() {
            return subtext;
        }

        public String getImgpath() {
            return imgpath;
        }

        /**
         * Only the exact string "1" makes a header row; any other value, such as the "0" used by
         * setBasicList, makes a normal row, and a null flag throws NullPointerException.
         */
        public boolean isSubject() {
            boolean ret = false;

            if (bSubject.equals("1")) {
                ret = true;
            }

            return ret;
        }
    }

    /**
     * Renders two row styles from the same backing list: gray header rows with a fixed icon, and
     * black phrase rows whose icon comes from the item's imgpath.
     */
    private class BasicQuoteAdapter extends ArrayAdapter<BasicQuote> {
        private ArrayList<BasicQuote> items;

        public BasicQuoteAdapter(Context context, int textViewResourceId, ArrayList<BasicQuote> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, so convertView is returned as is only when the
            // item at this position is null.
            View v = convertView;
            BasicQuote a = items.get(position);
            if (a != null) {
                if (a.isSubject()) {
                    // Header branch: no subtext is shown, only the phrase over a fixed gray
                    // background and the R.mipmap.subj image.
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_subj, null);
                    v.setBackgroundColor(Color.parseColor("#737373"));

                    ImageView back = (ImageView) v.findViewById(R.id.imgView);
                    Picasso.with(Quote.this).load(R.mipmap.subj).into(back);

                    TextView tt = (TextView) v.findViewById(R.id.text);
                    if (tt != null) {
                        String text = a.getText();
                        tt.setText(text);
                    }
                } else {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_row, null);
                    v.setBackgroundColor(Color.BLACK);

                    ImageView iv = (ImageView) v.findViewById(R.id.iconView);
                    CustomLog.v(TAG, "-----> a.imgpath=" + a.imgpath);
                    // The icon is found by name at run time, so imgpath must match a mipmap
                    // resource name in this package; for example "greet" looks up R.mipmap.greet,
                    // and an unknown name makes getIdentifier return 0.
                    int resId = getResources().getIdentifier(a.imgpath, "mipmap", getPackageName());
                    Picasso.with(Quote.this).load(resId).into(iv);

                    TextView tt = (TextView) v.findViewById(R.id.text);
                    if (tt != null) {
                        String text = a.getText();
                        tt.setText(text);
                    }

                    TextView tt1 = (TextView) v.findViewById(R.id.subtext);
                    if (tt1 != null) {
                        String text = a.getSubtext();
                        // Subtext must be non-null here; length() on null would throw.
                        if (text.length() > 0) {
                            tt1.setText(text);
                        } else {
                            tt1.setText("");
                        }
                    }
                }

            }
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);

        // The cast requires EnSiloApp to be the application class for this app, or it throws
        // ClassCastException.
        enSiloApp = (EnSiloApp) getApplicationContext();

        // Must run before restoreListView, because setBasicList is where basiclist is assigned and
        // given its adapter.
        setBasicList();

        restoreListView();
    }

    /**
     * The first tab is this screen, so the click has nothing to do.
     */
    public void tab1Clicked(View v) {
    }

    public void tab2Clicked(View v) {
        // Saves the scroll index before leaving so that restoreListView can return to it later.
        enSiloApp.prev_basic_position = basiclist.getFirstVisiblePosition();

        Intent intent = new Intent(this, AiQuote.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        // The literal string "null" is the placeholder that onActivityResult and the other screens
        // compare against to mean no message.
        bundle.putString("msg", "null");
        intent.putExtras(bundle);

        // Request code AI_CODE is not checked in onActivityResult; any OK result is handled the same
        // way.
        startActivityForResult(intent, Const.AI_CODE);
        // Passing 0 and 0 turns off the enter and exit animations, so the tab switch looks
        // instant.
        overridePendingTransition(0, 0);
    }

    // 선택사항을 그대로 유지하도록 한다.
    public void restoreListView() {
        // Pixel offset of the first visible row; if no child view is laid out yet, it stays 0 and
        // the saved row is placed at the top edge.
        int i = 0;
        View tempv = basiclist.getChildAt(0);
        if (tempv != null) {
            i = tempv.getTop();
        }
        // prev_basic_position lives in the application object, so it carries over when this
        // activity is destroyed and created again.
        basiclist.setSelectionFromTop(enSiloApp.prev_basic_position, i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data must be non-null and carry "msg", and this screen's launching
        // intent must have extras.
        if (resultCode == RESULT_OK) {
            String str = data.getStringExtra("msg");

            Intent intent = getIntent();

            // "show quote" means the user wants this list again: the stored message is reset to
            // "null" and this screen stays open, without setting a result.
            if (str.equals("show quote")) {
                str = "null";
                Bundle bundle = getIntent().getExtras();
                bundle.putString("msg", str);
                intent.putExtras(bundle);
            } else {
                // Any other reply is passed on to this screen's caller; for example, "Hi" is
                // written as "msg" before finishing, while "null" or "" leaves the existing extras
                // unchanged.
                if (!str.equals("null") && str.length() > 0) {
                    Bundle bundle = getIntent().getExtras();
                    bundle.putString("msg", str);
                    intent.putExtras(bundle);
                }

                // Finishing here closes both AiQuote and this screen, so the reply reaches the
                // screen that opened Quote.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    public void inputDialog(String str) {
        // A new dialog is made on each call and replaces any earlier reference in mCustomDialog.
        mCustomDialog = new CustomDialog2(this, leftClickListener, midClickListener, rightClickListener);
        mCustomDialog.show();

        // The text is set after show(), so it is placed in the dialog's field that show()
        // displays; the user can edit it before confirming.
        mCustomDialog.mEditInput.setText(str);
    }

    //다이얼로그 안의 왼쪽 클릭 이벤트 구현
    public View.OnClickListener leftClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keypad is hidden, never shown, while the dialog's field still has its window.
            imm.hideSoftInputFromWindow(mCustomDialog.mEditInput.getWindowToken(), 0);            // 키패드 내림
            mCustomDialog.dismiss();
        }
    };

    public View.OnClickListener midClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED with toggleSoftInput shows the keyboard when it is hidden and hides it
            // when it is shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }
    };

    // 다이얼로그 안의 오른쪽 클릭 이벤트 구현
    public View.OnClickListener rightClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String strInput = mCustomDialog.mEditInput.getText().toString();
            // Trimming makes input that is only whitespace count as empty, so it closes the dialog
            // without calling act.
            strInput = strInput.trim();

            // 키패드 내리기
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before dismiss() while the field still has its window token.
            imm.hideSoftInputFromWindow(mCustomDialog.mEditInput.getWindowToken(), 0);

            mCustomDialog.dismiss();

            if (strInput.length() > 0) {
                act(strInput);
            }
        }
    };

    public void act(String str) {
        CustomLog.v(TAG, "------> act: str=" + str);

        // Saves the scroll index so that the list reopens at the same row next time.
        enSiloApp.prev_basic_position = basiclist.getFirstVisiblePosition();

        Intent intent = getIntent();

        // Callers from the dialog always pass trimmed non-empty text; getExtras() must return a
        // bundle here, so the launching intent must carry extras.
        if (str.length() > 0) {
            Bundle bundle = getIntent().getExtras();
            bundle.putString("msg", str);
            intent.putExtras(bundle);
        }

        // The launching intent is returned as the result, so the caller finds the chosen phrase
        // under "msg" next to any extras it sent.
        setResult(RESULT_OK, intent);
        finish();

        overridePendingTransition(0, 0);
    }

    public void backClicked(View v) {
        // Tells other screens to resume listening; the launching intent goes back unchanged, so
        // "msg" keeps the value the caller sent.
        enSiloApp.bTurnOnListening = true;

        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Same result as backClicked, so the system back key and the on-screen back button behave
        // the same way.
        enSiloApp.bTurnOnListening = true;

        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();

        overridePendingTransition(0, 0);
    }

    public void setBasicList() {
        // Every entry below uses "0", so none of them is a header row and every row opens the
        // input dialog when tapped.
        String subj = "0";
        basiclist = (ListView) findViewById(R.id.basiclist);
        basiclist.setHorizontalScrollBarEnabled(false);
        basiclist.setBackgroundColor(Color.TRANSPARENT);
        // Rows appear in insertion order; duplicate phrases such as "Did you eat?" are allowed and
        // show as separate rows.
        basic_orders = new ArrayList<BasicQuote>();

        String img = "greet";
        String text = "Hi";
        String subtext = "...";
        BasicQuote b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "You idiot.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "What is my name.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "I am bored.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "Did you eat?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "What are you doing?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "map";
        text = "Where am i?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "place";
        text = "Find near restaurant.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Who are you?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "science";
        text = "How is the weather today?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "How old are you?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "Did you eat?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "music";
        text = "Show me the music list.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "What's my name?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "music";
        text = "Play africa.";
        subtext = "play song";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "music";
        text = "Play music.";
        subtext = "play song randomly";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Do you like me?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Show me video list.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Play video xman.";
        subtext = "xman is title of movie";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Are you a robot?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "phone";
        text = "Show me phone list.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "phone";
        text = "Call mother.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "message";
        text = "Send i am ok to mother.";
        subtext = "message";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Tell me a joke.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "I want to be your friend.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "What is two plus five";
        subtext = "plus, minus, multiply, devide, ...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "What's a smartphone?";
        subtext = "Internet Search and Reply";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "What are you doing?";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Set alarm at 9 am every day.";
        subtext = "Setup Alarm";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Can you wake me up at 9 am every day?";
        subtext = "Setup Alarm";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Show me alarm list.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Cancel alarm.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Set meeting for 10 am tomorrow.";
        subtext = "Setup Schedule";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Show me schedule list.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Cancel schedule.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Open calculator.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Turn on wifi.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Turn off wifi.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "greet";
        text = "I love you.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "battery";
        text = "What is my battery level";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Turn on bluetooth.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Turn off bluetooth.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Open folder.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Volume up.";
        subtext = "10% increase voluem every time";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "existance";
        text = "Volume down.";
        subtext = "10% decrease voluem every time";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "message";
        text = "Read message.";
        subtext = "...";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Who is Barack Obama?";
        subtext = "Internet Search and Reply";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        img = "socity";
        text = "Goodbye";
        subtext = "auto close";
        b = new BasicQuote(text, subtext, img, subj);
        basic_orders.add(b);

        // The item_row id passed to super is not used for drawing, because getView inflates its
        // own layout for each row.
        BasicQuoteAdapter m_adapter = new BasicQuoteAdapter(this, R.layout.item_row, basic_orders);
        basiclist.setAdapter(m_adapter);

        basiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> o, View v, int p, long i) {
                // p is the adapter position, which equals the index into basic_orders because the
                // adapter is backed directly by that list.
                selectAct(p);
            }
        });
    }

    public void selectAct(int index) {
        BasicQuote a = basic_orders.get(index);
        // Header rows ignore taps; a phrase row opens the dialog filled with its text, not its
        // subtext.
        if (a.isSubject() == false) {
            inputDialog(a.text);
        }
    }
}
