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
 * Shows a fixed list of sample sentences grouped under header rows. Tapping a sentence opens an
 * edit dialog, and the edited text goes back to the launching activity as the "msg" extra.
 */
public class AiQuote extends AppCompatActivity {
    private static String TAG = "AiQuote";

	EnSiloApp app;
    ListView basiclist;
    ArrayList<BasicQuote> basic_orders = null;

    private CustomDialog2 mCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_quote);
		app = (EnSiloApp) getApplicationContext();

        // setBasicList must run before restoreListView, which reads basiclist and would find it
        // null otherwise.
        setBasicList();
        restoreListView();
	}

	/**
	 * Scrolls back to the first visible row saved on the application object, so the position
	 * outlives this activity being finished. Saved positions index basic_orders, so adding or
	 * removing rows shifts where the list reopens.
	 */
	public void restoreListView() {
		 // Called straight after setAdapter in onCreate, the rows are usually not laid out yet, so
		 // the child is null and the offset falls back to 0.
		 View tempv = basiclist.getChildAt(0);
		 int i = 0 ;
		 if (tempv != null) {
			 i = tempv.getTop();
		 }
		 basiclist.setSelectionFromTop(app.prev_ai_position, i);
	 }

	/**
	 * Saves the scroll position and returns the fixed text "show quote" as the result message.
	 */
	public void tab1Clicked(View v) {
		app.prev_ai_position = basiclist.getFirstVisiblePosition();
		
		Intent intent = getIntent();
		String str = "show quote";
		// getExtras() hands back a copy, so the edited bundle has to be put back into the intent
		// for the result to carry it.
		Bundle bundle = getIntent().getExtras();
		bundle.putString("msg", str);
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
		// Passing 0, 0 removes the exit animation, so the previous screen appears at once.
		overridePendingTransition(0, 0);
    }

    public void tab2Clicked(View v) {
    }

    /**
     * Opens the edit dialog prefilled with the chosen sentence so it can be changed before
     * sending.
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

    public View.OnClickListener rightClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            // The input is trimmed first, so whitespace-only text counts as empty. Empty input
            // only closes the dialog and leaves this activity open.
            String strInput = mCustomDialog.mEditInput.getText().toString();
			strInput = strInput.trim();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCustomDialog.mEditInput.getWindowToken(), 0);
            mCustomDialog.dismiss();

            if (strInput.length() > 0)
			    act(strInput);
        }
    };

    /**
     * Returns str to the caller as the "msg" extra and records the scroll position for the next
     * visit. An empty str returns the intent unchanged, keeping whatever "msg" it already held.
     */
    public void act(String str) {
		CustomLog.v(TAG, "------> act: str="+str);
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
    
    public void backClicked(View v) {
    	// Back still reports RESULT_OK but writes no new message; the listening flag on the
    	// application object is set before leaving.
    	app.bTurnOnListening = true;
    	Intent intent = getIntent();
    	setResult(RESULT_OK, intent);
    	finish();
		overridePendingTransition(0, 0);
    }
    
    @Override
    public void onBackPressed() {
		// super is not called; this method sets the result and flag, then finishes the activity
		// itself.
		app.bTurnOnListening = true;
    	Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
		overridePendingTransition(0, 0);
    }

    /**
     * Builds the rows in display order. BasicQuote takes (text, subtext, imgpath, flag), hence the
     * c, d, a, b argument order. Flag "1" is a plain header, "2" a header with a subtitle in d,
     * and "0" a selectable sentence whose a names a mipmap icon.
     */
    public void setBasicList() {
    	basiclist = (ListView)findViewById(R.id.basiclist);
    	basiclist.setHorizontalScrollBarEnabled(false);
    	basiclist.setBackgroundColor(Color.TRANSPARENT);
    	
		basic_orders = new ArrayList<>();

		String a, b, c, d;
		// Header rows leave a empty because their layouts use a fixed icon instead of a named one.
		a="";	b="1";		c="Socity";	d="";
        BasicQuote aa = new BasicQuote(c, d, a, b);
		basic_orders.add(aa);

		a="socity";	b="0";		c="Tom had three apples";	d="Continuously input bellow sentence.";
        BasicQuote bb = new BasicQuote(c, d, a, b);
		basic_orders.add(bb);

        a="socity";	b="0";		c="Tom gave an apple to Alfred"; d="Continuously input bellow sentence.";
        BasicQuote cc = new BasicQuote(c, d, a, b);
        basic_orders.add(cc);

        a="socity";	b="0";		c="How many apples has Alfred got?"; d="This is asking about above sentences.";
        BasicQuote ee = new BasicQuote(c, d, a, b);
        basic_orders.add(ee);

        a="socity";	b="0";		c="How many apples has Tom got?"; d="This is asking about above sentences.";
        BasicQuote ff = new BasicQuote(c, d, a, b);
        basic_orders.add(ff);

        a="";	b="1";		c="Concept Of Existence";	d="";
        BasicQuote gg = new BasicQuote(c, d, a, b);
        basic_orders.add(gg);

        a="existance";	b="0";		c="Nicholas puts three marbles in the bowl.";	d="Continuously input bellow sentence.";
        BasicQuote hh = new BasicQuote(c, d, a, b);
        basic_orders.add(hh);

        a="existance";	b="0";		c="Nicholas puts two marbles in the bowl.";	d="Continuously input bellow sentence.";
        BasicQuote ii = new BasicQuote(c, d, a, b);
        basic_orders.add(ii);

        a="existance";	b="0";		c="Nicholas takes an marble out of the bowl.";	d="Continuously input bellow sentence.";
        BasicQuote jj = new BasicQuote(c, d, a, b);
        basic_orders.add(jj);

        a="existance";	b="0";		c="How many marbles are there in the bowl?";	d="This is asking about above sentences.";
        BasicQuote kk = new BasicQuote(c, d, a, b);
        basic_orders.add(kk);

        a="";	b="1";		c="Money Calculation";	d="";
        BasicQuote ll = new BasicQuote(c, d, a, b);
        basic_orders.add(ll);

        a="possession";	b="0";		c="John had seven dollars and thirty cents.";	d="Continuously input bellow sentence.";
        BasicQuote mm = new BasicQuote(c, d, a, b);
        basic_orders.add(mm);

        a="possession";	b="0";		c="John bought a cookie for two dollars and thirty cents.";	d="Continuously input bellow sentence.";
        BasicQuote nn = new BasicQuote(c, d, a, b);
        basic_orders.add(nn);

        a="possession";	b="0";		c="How much money does John have?";	d="This is asking about above sentences.";
        BasicQuote oo = new BasicQuote(c, d, a, b);
        basic_orders.add(oo);

        a="possession";	b="0";		c="How many cookies has John got?";	d="This is asking about above sentences.";
        BasicQuote pp = new BasicQuote(c, d, a, b);
        basic_orders.add(pp);

        // A flag "2" header shows d as a subtitle under its heading.
        a="";	b="2";		c="RNs(Relation Networks)";	d="(Space Perception)";
        BasicQuote pp1 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp1);

        a="science";	b="0";		c="The office is east of the hallway.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp2 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp2);

        a="science";	b="0";		c="The kitchen is north of the office.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp3 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp3);

        a="science";	b="0";		c="The garden is west of the bedroom.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp4 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp4);

        a="science";	b="0";		c="The office is west of the garden.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp5 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp5);

        a="science";	b="0";		c="The bathroom is north of the garden.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp6 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp6);

        a="science";	b="0";		c="How do you go from the kitchen to the garden?";	d="This is asking about above sentences.";
        BasicQuote pp7 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp7);

        a="";	b="2";		c="RNs(Relation Networks)";	d="(Figure Space Perception)";
        BasicQuote pp8 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp8);

        a="science";	b="0";		c="The triangle is above the pink rectangle.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp9 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp9);

        a="science";	b="0";		c="The blue square is to the left of the triangle.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp10 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp10);

        a="science";	b="0";		c="Is the pink rectangle to the right of the blue square?";	d="This is asking about above sentences.";
        BasicQuote pp11 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp11);

        a="science";	b="0";		c="Is the blue square below the pink rectangle?";	d="This is asking about above sentences.";
        BasicQuote pp12 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp12);

        a="";	b="2";		c="RNs(Relation Networks)";	d="(Object Space Perception)";
        BasicQuote pp13 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp13);

        a="science";	b="0";		c="The box is bigger than the suitcase.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp14 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp14);

        a="science";	b="0";		c="The suitcase fits inside the container.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp15 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp15);

        a="science";	b="0";		c="The box of chocolates fits inside the container.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp16 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp16);

        a="science";	b="0";		c="The container fits inside the chest.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp17 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp17);

        a="science";	b="0";		c="The chocolate fits inside the suitcase.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp18 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp18);

        a="science";	b="0";		c="Is the chest bigger than the suitcase?";	d="This is asking about above sentences.";
        BasicQuote pp19 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp19);

        a="science";	b="0";		c="Is the chocolate bigger than the box?";	d="This is asking about above sentences.";
        BasicQuote pp20 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp20);

        a="";	b="2";		c="RNs(Relation Networks)";	d="(Plural Subject)";
        BasicQuote pp21 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp21);

        a="science";	b="0";		c="John and Mary travelled to the hallway.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp22 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp22);

        a="science";	b="0";		c="Sandra and Mary journeyed to the bedroom.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp23 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp23);

        a="science";	b="0";		c="Where is Mary?";	d="This is asking about above sentences.";
        BasicQuote pp24 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp24);

        a="";	b="2";		c="RNs(Relation Networks)";	d="(Tense Perception)";
        BasicQuote pp25 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp25);

        a="science";	b="0";		c="Bill went back to the cinema yesterday.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp26 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp26);

        a="science";	b="0";		c="Julie went to the school this morning.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp27 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp27);

        a="science";	b="0";		c="Fred went to the park yesterday.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp28 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp28);

        a="science";	b="0";		c="Yesterday Julie went to the office.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp29 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp29);

        a="science";	b="0";		c="Where was Julie before the school?";	d="This is asking about above sentences.";
        BasicQuote pp30 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp30);

        a="";	b="2";		c="RNs(Relation Networks)";	d="(Bugaboo Reasoning)";
        BasicQuote pp31 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp31);

        a="science";	b="0";		c="Mice are afraid of wolves.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp32 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp32);

        a="science";	b="0";		c="Gertrude is a mouse.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp33 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp33);

        a="science";	b="0";		c="Cats are afraid of sheep.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp34 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp34);

        a="science";	b="0";		c="Winona is a mouse.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp35 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp35);

        a="science";	b="0";		c="Sheep are afraid of wolves.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp36 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp36);

        a="science";	b="0";		c="Wolves are afraid of cats.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp37 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp37);

        a="science";	b="0";		c="Emily is a mouse.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp38 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp38);

        a="science";	b="0";		c="Jessica is a wolf.";	d="Ignore ansewr. Keep inputting below sentence.";
        BasicQuote pp39 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp39);

        a="science";	b="0";		c="What is gertrude afraid of?";	d="This is asking about above sentences.";
        BasicQuote pp40 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp40);

        a="science";	b="0";		c="What is jessica afraid of?";	d="This is asking about above sentences.";
        BasicQuote pp41 = new BasicQuote(c, d, a, b);
        basic_orders.add(pp41);
    	
		// The adapter is built on basic_orders itself, so click positions index the same list that
		// selectAct reads.
		BasicQuoteAdapter m_adapter = new BasicQuoteAdapter( this, R.layout.item_row, basic_orders );
		basiclist.setAdapter(m_adapter);

        basiclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectAct(position);
			}
        });
	}

    /**
     * Header rows, flag "1" or "2", ignore taps; any other row opens the edit dialog with its
     * sentence. index comes from the list view and is always within basic_orders.
     */
    public void selectAct(int index) {
        BasicQuote a = basic_orders.get(index);
        if ((a.isSubject() == true) || (a.isRns() == true))
            return;                 //sentence is subject

        String str = a.text.toString();
        inputDialog(str);
    }
    
	/**
	 * Picks one of three row layouts for each item according to its flag.
	 */
	private class BasicQuoteAdapter extends ArrayAdapter<BasicQuote> {
        private ArrayList<BasicQuote> items;

        public BasicQuoteAdapter(Context context, int textViewResourceId, ArrayList<BasicQuote> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is never reused: rows switch between three layouts, and reusing a
                // view safely would need getViewTypeCount and getItemViewType.
                View v = convertView;
                BasicQuote a = items.get(position);

                ImageView iv;
                ImageView iv2;
                String tempstr;

                LayoutInflater vi;
                vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (a != null) {

                    // isRns and isSubject are mutually exclusive, so only one branch can run for a
                    // row.
                    if (a.isRns() == true) {

                        v = vi.inflate(R.layout.item_subj2, null);

                        v.setBackgroundColor(Color.parseColor("#737373"));

                        iv2 = (ImageView) v.findViewById(R.id.imgView);
                        // Both header kinds load the same fixed icon; only sentence rows resolve
                        // theirs by name.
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
                            v = vi.inflate(R.layout.item_row, null);
                            v.setBackgroundColor(Color.BLACK);
                            iv = (ImageView) v.findViewById(R.id.iconView);
                            // imgpath must name an existing mipmap resource, because getIdentifier
                            // returns 0 for an unknown name.
                            int resId = getResources().getIdentifier(a.imgpath, "mipmap", getPackageName());

                            Picasso.with(AiQuote.this).load(resId).into(iv);


                            TextView tt = (TextView) v.findViewById(R.id.text);
                            if (tt != null) {
                                tempstr = a.getText();
                                tt.setText(tempstr);
                            }

                            tt = (TextView) v.findViewById(R.id.subtext);
                            if (tt != null) {
                                tempstr = a.getSubtext();
                                // subtext must be non-null, since length() is called on it; every
                                // row built in setBasicList passes a string.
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
     * One list row. bSubject is a code string rather than a boolean: "1" marks a header, "2" a
     * header with a subtitle, and anything else a sentence.
     */
    class BasicQuote {
        private String text;
        private String subtext;
        private String imgpath;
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
         * bSubject must be non-null because equals is called on it; every row built here passes
         * one of "0", "1" or "2".
         */
        public boolean isSubject()      {
            boolean ret = false;
            if (this.bSubject.equals("1"))
                ret = true;
            return ret;

        }
        public boolean isRns()      {
            boolean ret = false;
            if (this.bSubject.equals("2"))
                ret = true;
            return ret;

        }
    }
    
 }
