/*
 * Shows a fixed list of sample sentences grouped under header rows and hands a chosen sentence
 * back to the activity that started it. setBasicList builds the rows and the adapter. A tap on a
 * sentence row goes through selectAct to inputDialog, which opens CustomDialog2 filled with that
 * sentence. Confirming passes the trimmed text to act, which puts it under "msg" in the result
 * intent and finishes. Each exit path that saves the scroll position stores the first visible row
 * in the shared app object, and restoreListView scrolls back to it on the next onCreate. The back
 * paths set app.bTurnOnListening instead and add no "msg".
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

/**
 * Every exit path calls setResult(RESULT_OK) on the intent that launched this activity, so the
 * caller tells outcomes apart only by the "msg" extra.
 */
public class AiQuote extends AppCompatActivity {
    private static String TAG = "AiQuote";

	/**
	 * Application object shared with other screens; prev_ai_position and bTurnOnListening live
	 * here so they outlast this activity.
	 */
	EnSiloApp app;
    ListView basiclist;
    /**
     * Backing list for the adapter. A row's index here equals its ListView position because no
     * header or footer views are added, and selectAct relies on that.
     */
    ArrayList<BasicQuote> basic_orders = null;

    /**
     * Replaced on every inputDialog call. The listeners read mEditInput from whichever dialog was
     * opened last.
     */
    private CustomDialog2 mCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_quote);
		app = (EnSiloApp) getApplicationContext();

        // setBasicList must run first, because restoreListView uses basiclist, which is only
        // assigned there.
        setBasicList();
        restoreListView();
	}

	/**
	 * Scrolls back to the row saved in app.prev_ai_position. The pixel offset is taken from the
	 * current first child's top. When no row has been laid out yet, the offset stays 0 and the
	 * saved row lands at the top edge.
	 */
	public void restoreListView() {
		 View tempv = basiclist.getChildAt(0);
		 int i = 0 ;
		 if (tempv != null) {
			 i = tempv.getTop();
		 }
		 basiclist.setSelectionFromTop(app.prev_ai_position, i);
	 }

	/**
	 * Saves the scroll position, then returns the fixed text "show quote" as the result instead of
	 * a sentence.
	 */
	public void tab1Clicked(View v) {
		app.prev_ai_position = basiclist.getFirstVisiblePosition();
		
		Intent intent = getIntent();
		// The caller's extras are reused and their "msg" is overwritten, so any other extras the
		// caller sent go back unchanged.
		Bundle bundle = getIntent().getExtras();
		bundle.putString("msg", "show quote");
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
		// Called after finish() with zero animations, so the screen closes without a transition;
		// the other exit paths do the same.
		overridePendingTransition(0, 0);
    }

    public void tab2Clicked(View v) {
    }

    /**
     * str fills the dialog's edit field so the user can change the sentence before confirming.
     * setText is called after show().
     */
    public void inputDialog(String str) {
        // 커스텀 다이얼로그를 생성한다. 사용자가 만든 클래스이다.
        mCustomDialog = new CustomDialog2(this, leftClickListener, midClickListener, rightClickListener);
        mCustomDialog.show();
        mCustomDialog.mEditInput.setText(str);
    }

    // 버튼 클릭 리스너 ;
    public View.OnClickListener leftClickListener = new View.OnClickListener() {
        // Cancel hides the soft keyboard, while the dialog's field still has its window, and closes
        // the dialog.
        public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCustomDialog.mEditInput.getWindowToken(), 0);
            mCustomDialog.dismiss();
		}
    };

    public View.OnClickListener midClickListener  = new View.OnClickListener() {
        // The first flag is SHOW_FORCED, so the keyboard comes up even where an implicit
        // request would be ignored, and it stays until hidden explicitly.
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }
    };

    /**
     * Confirm handler. It hides the keyboard before dismissing, while the field still has a window
     * token to hide from.
     */
    public View.OnClickListener rightClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            String strInput = mCustomDialog.mEditInput.getText().toString();
			// Trimming means whitespace-only input counts as empty, so the dialog closes without
			// calling act and the activity stays open.
			strInput = strInput.trim();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCustomDialog.mEditInput.getWindowToken(), 0);
            mCustomDialog.dismiss();

            if (strInput.length() > 0)
			    act(strInput);
        }
    };

    /**
     * Ends the activity with str as the result. An empty str still finishes with RESULT_OK but
     * leaves the caller's extras as they were.
     */
    public void act(String str) {
		CustomLog.v(TAG, "------> act: str="+str);
		// Saved before finishing so that restoreListView can return to the same row the next time
		// this screen opens.
		app.prev_ai_position = basiclist.getFirstVisiblePosition();

		Intent intent = getIntent();
        if (str.length() > 0) {
            Bundle bundle = getIntent().getExtras();
            bundle.putString("msg", str);
            intent.putExtras(bundle);
        }
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
	}
    
    /**
     * Back button in the layout. It behaves like the system back key: it asks the caller to resume
     * listening, adds no "msg", and does not save the scroll position.
     */
    public void backClicked(View v) {
    	app.bTurnOnListening = true;
    	Intent intent = getIntent();
    	setResult(RESULT_OK, intent);
    	finish();
		overridePendingTransition(0, 0);
    }
    
    /**
     * super.onBackPressed() is not called. This method finishes the activity itself so that it can
     * set the result and the flag first.
     */
    @Override
    public void onBackPressed() {
		app.bTurnOnListening = true;
    	Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
		overridePendingTransition(0, 0);
    }

    /**
     * Builds the rows in display order. BasicQuote takes (text, subtext, imgpath, flag). Flag "1"
     * is a plain header, "2" a header with a subtitle in subtext, and "0" a selectable sentence
     * whose img names a mipmap icon.
     */
    public void setBasicList() {
    	// The list's look is set here, before the rows are built: no horizontal scrollbar and a
    	// transparent background.
    	basiclist = (ListView)findViewById(R.id.basiclist);
    	basiclist.setHorizontalScrollBarEnabled(false);
    	basiclist.setBackgroundColor(Color.TRANSPARENT);
    	
		// Rebuilt from scratch on every call, so repeated calls never add duplicate rows.
		basic_orders = new ArrayList<>();

		String img, subj, text, subtext;
		// Header rows leave img empty because their layouts use a fixed icon instead of a named one.
		img="";	subj="1";		text="Socity";	subtext="";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

		img="socity";	subj="0";		text="Tom had three apples";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="socity";	subj="0";		text="Tom gave an apple to Alfred"; subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="socity";	subj="0";		text="How many apples has Alfred got?"; subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="socity";	subj="0";		text="How many apples has Tom got?"; subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="1";		text="Concept Of Existence";	subtext="";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="existance";	subj="0";		text="Nicholas puts three marbles in the bowl.";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="existance";	subj="0";		text="Nicholas puts two marbles in the bowl.";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="existance";	subj="0";		text="Nicholas takes an marble out of the bowl.";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="existance";	subj="0";		text="How many marbles are there in the bowl?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="1";		text="Money Calculation";	subtext="";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="possession";	subj="0";		text="John had seven dollars and thirty cents.";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="possession";	subj="0";		text="John bought a cookie for two dollars and thirty cents.";	subtext="Continuously input bellow sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="possession";	subj="0";		text="How much money does John have?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="possession";	subj="0";		text="How many cookies has John got?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        // A flag "2" header shows subtext as a subtitle under its heading.
        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Space Perception)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The office is east of the hallway.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The kitchen is north of the office.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The garden is west of the bedroom.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The office is west of the garden.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The bathroom is north of the garden.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="How do you go from the kitchen to the garden?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Figure Space Perception)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The triangle is above the pink rectangle.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The blue square is to the left of the triangle.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Is the pink rectangle to the right of the blue square?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Is the blue square below the pink rectangle?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Object Space Perception)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The box is bigger than the suitcase.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The suitcase fits inside the container.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The box of chocolates fits inside the container.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The container fits inside the chest.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="The chocolate fits inside the suitcase.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Is the chest bigger than the suitcase?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Is the chocolate bigger than the box?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Plural Subject)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="John and Mary travelled to the hallway.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Sandra and Mary journeyed to the bedroom.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Where is Mary?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Tense Perception)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Bill went back to the cinema yesterday.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Julie went to the school this morning.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Fred went to the park yesterday.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Yesterday Julie went to the office.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Where was Julie before the school?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="";	subj="2";		text="RNs(Relation Networks)";	subtext="(Bugaboo Reasoning)";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Mice are afraid of wolves.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Gertrude is a mouse.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Cats are afraid of sheep.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Winona is a mouse.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Sheep are afraid of wolves.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Wolves are afraid of cats.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Emily is a mouse.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="Jessica is a wolf.";	subtext="Ignore ansewr. Keep inputting below sentence.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="What is gertrude afraid of?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));

        img="science";	subj="0";		text="What is jessica afraid of?";	subtext="This is asking about above sentences.";
        basic_orders.add(new BasicQuote(text, subtext, img, subj));
    	
		// The item_row id only satisfies the ArrayAdapter constructor. getView inflates its own
		// layout for each row type.
		BasicQuoteAdapter m_adapter = new BasicQuoteAdapter( this, R.layout.item_row, basic_orders );
		basiclist.setAdapter(m_adapter);

        // A click position maps straight to basic_orders, and selectAct then ignores header rows.
        basiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectAct(position);
			}
        });
	}

    /**
     * Only flag "0" sentence rows open the dialog. Taps on header rows of flag "1" or "2" do
     * nothing. For example, position 0 ("Socity", flag "1") returns early, and position 1 opens
     * the dialog with "Tom had three apples".
     */
    public void selectAct(int index) {
        BasicQuote a = basic_orders.get(index);
        if ((a.isSubject() == true) || (a.isRns() == true))
            return;                 //sentence is subject

        inputDialog(a.text);
    }
    
	/**
	 * Chooses one of three layouts per row from its flag. items is the same list as basic_orders.
	 */
	private class BasicQuoteAdapter extends ArrayAdapter<BasicQuote> {
        private ArrayList<BasicQuote> items;

        public BasicQuoteAdapter(Context context, int textViewResourceId, ArrayList<BasicQuote> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        /**
         * convertView is never reused and a new view is inflated on every call. Rows use different
         * layouts, so a recycled view could have the wrong one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                BasicQuote a = items.get(position);

                ImageView iv;
                ImageView iv2;
                String tempstr;

                LayoutInflater vi;
                vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // For a null item, convertView is returned unchanged.
                if (a != null) {

                    // isRns is tested first, but the flags "1" and "2" exclude each other, so the
                    // order does not change the result.
                    if (a.isRns() == true) {

                        // Flag "2" header: grey background, fixed subj icon, the heading in text
                        // and the subtitle from subtext in content.
                        v = vi.inflate(R.layout.item_subj2, null);

                        v.setBackgroundColor(Color.parseColor("#737373"));

                        iv2 = (ImageView) v.findViewById(R.id.imgView);
                        Picasso.with(AiQuote.this).load(R.mipmap.subj).into(iv2);

                        TextView tt = (TextView) v.findViewById(R.id.text);
                        if (tt != null) {
                            tempstr = a.getText();
                            tt.setText(tempstr);
                        }

                        tt = (TextView) v.findViewById(R.id.content);
                        if (tt != null) {
                            tempstr = a.getSubtext();
                            tt.setText(tempstr);
                        }
                    } else if (a.isSubject() == true) {
                            // Flag "1" header: same grey background and icon, but with no subtitle
                            // view filled.
                            v = vi.inflate(R.layout.item_subj, null);

                            v.setBackgroundColor(Color.parseColor("#737373"));

                            iv2 = (ImageView) v.findViewById(R.id.imgView);
                            Picasso.with(AiQuote.this).load(R.mipmap.subj).into(iv2);

                            TextView tt = (TextView) v.findViewById(R.id.text);
                            if (tt != null) {
                                tempstr = a.getText();
                                tt.setText(tempstr);
                            }
                        }
                        else {
                            // Sentence row on a black background, with its icon picked by name.
                            v = vi.inflate(R.layout.item_row, null);
                            v.setBackgroundColor(Color.BLACK);
                            iv = (ImageView) v.findViewById(R.id.iconView);
                            // Looks up a mipmap by the row's img name; for example, "socity"
                            // resolves to the id of R.mipmap.socity. A name with no matching
                            // resource gives 0.
                            int resId = getResources().getIdentifier(a.imgpath, "mipmap", getPackageName());

                            Picasso.with(AiQuote.this).load(resId).into(iv);


                            TextView tt = (TextView) v.findViewById(R.id.text);
                            if (tt != null) {
                                tempstr = a.getText();
                                tt.setText(tempstr);
                            }

                            // Fills subtext under the sentence, which is the hint telling whether
                            // to keep entering sentences or that this one asks about the ones
                            // above.
                            tt = (TextView) v.findViewById(R.id.subtext);
                            if (tt != null) {
                                tempstr = a.getSubtext();
                                if (tempstr.length() > 0)
                                    tt.setText(tempstr);
                                else
                                    tt.setText("");
                            }
                        }
                }
                return v;
        }
	}
    
    /**
     * One list row. The flag string sets its kind: "1" is a plain header, "2" a header with a
     * subtitle, and any other value a selectable sentence.
     */
    class BasicQuote {
        private String text;
        private String subtext;
        private String imgpath;
        /**
         * Kept as text, not as a number. isSubject and isRns test it with equals against "1" and
         * "2".
         */
        private String bSubject;

        public BasicQuote(String pText, String pSubText, String pImgpath, String pBSubject) {
            this.text = pText;
            this.subtext = pSubText;
            this.imgpath = pImgpath;
            this.bSubject = pBSubject;
        }

        public String getText()	{ return this.text; }
        public String getSubtext()	{ return this.subtext; }
        public String getImgpath()      { return this.imgpath; }
        /**
         * True only for the flag "1".
         */
        public boolean isSubject()      {
            boolean ret = false;
            if (this.bSubject.equals("1"))
                ret = true;
            return ret;

        }
        /**
         * True only for the flag "2", the headers that show a subtitle.
         */
        public boolean isRns()      {
            boolean ret = false;
            if (this.bSubject.equals("2"))
                ret = true;
            return ret;

        }
    }
    
 }
