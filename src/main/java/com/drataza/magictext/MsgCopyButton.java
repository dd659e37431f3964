/*
 * A popup that shows one copy button next to an anchor view. Releasing a touch inside it copies
 * the text given to setText, shows a toast and closes it; a touch outside only closes it. The
 * constructor inflates R.layout.copy_msg_btn and installs the touch handler. show calls preShow to
 * set size, focus and background, then places the popup above the anchor, or below when there is
 * too little room, with the matching arrow image. Display goes through the separate PopupWindow in
 * window; text stays null until setText is called.
 */
package com.drataza.magictext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

public class MsgCopyButton extends PopupWindow {

	private final View root;
    /**
     * This is the popup that is actually shown; this instance itself only receives the content
     * view.
     */
    protected final PopupWindow window;
    protected final WindowManager windowManager;
    /**
     * Null makes preShow use an empty BitmapDrawable.
     */
    private Drawable background = null;
    private final Context context;
    private View anchor;
    private final LayoutInflater inflater;
    private String text;
    
    public MsgCopyButton(View anchor) {
    	super(anchor);
		
    	this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        
        // a touch outside of the window makes it go away,
        // releasing the touch copies the text
        window.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives because preShow sets outside touches on.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                	// The context field is assigned later in the constructor, but this listener
                	// only runs once the popup is shown, when the field is already set.
                	PublicFunctions.copyText(context, text);
                	Toast.makeText(context, context.getString(R.string.str_smsaction_contentcopied), Toast.LENGTH_LONG).show();
                	window.dismiss();
                	return true;
                }
                return false;
            }
        });

        this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

        this.context = anchor.getContext();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so show sets its layout params before measuring.
        this.root = (ViewGroup) inflater.inflate(R.layout.copy_msg_btn, null);

        setContentView(root);
	}
    
    public void setText(String txt) {
    	text = txt;
    }

    /**
     * Prepares the popup window before it is shown
     */
    protected void preShow() {
        if (this.root == null)
            throw new IllegalStateException("\u2013\u00cb\u201c\u2122\u0152\u2122\u00b5\u00d8\u00a5\u221e\u2026\u00cb\u00f7\u221a\u2264\u00ba\u00e6\u00f7");

        if (background == null)
            this.window.setBackgroundDrawable(new BitmapDrawable());
        else
            this.window.setBackgroundDrawable(background);

        this.window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.window.setTouchable(true);
        this.window.setFocusable(true);
        this.window.setOutsideTouchable(true);

        this.window.setContentView(root);
    }

    /**
     * Show popup window
     */
    public void show() {
    	preShow();


    	int[] location = new int[2];

        this.anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + this.anchor.getWidth(),
                location[1] + this.anchor.getHeight());

        root.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        // Measured before showing, so its size can drive the placement below.
        root.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();

        // x is half of (anchor right edge − popup width), and at least 1; for example, right edge
        // 700 and width 100 give 300.
        int x = anchorRect.right - rootWidth;
        x = x / 2;
        if (x < 1)
            x = 1;

        // Placed above the anchor with a 30 px overlap; for example, anchor top 500 and height 80
        // give y 450.
        int y = anchorRect.top - rootHeight + 30;

        ImageView ivArrow;
        ivArrow = (ImageView) root.findViewById(R.id.btn_copy);
        boolean onTop = true;
        // When the popup is taller than the room above the anchor minus 20 px, it goes below with
        // a 30 px overlap; for example, top 60 and height 80 move it below, since 80 > 40.
        if (rootHeight > anchorRect.top - 20) {
        	y = anchorRect.bottom - 30;
        	onTop = false;
        }
        
        // The down image is used when the popup sits above the anchor, and the up image when it
        // sits below.
        int resId = R.drawable.ic_copy_msg_btn_down;
        if (!onTop)
        	resId = R.drawable.ic_copy_msg_btn_up;
        
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
        ivArrow.setImageBitmap(bmp);
      
        // With NO_GRAVITY, x and y are taken as offsets from the window's top-left corner.
        this.window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, x, y);
    }
}
