package net.velvero.ui.editor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import net.velvero.dromoris.R;
import net.velvero.util.Util;

public class RichEditText extends EditText implements ViewTreeObserver.OnScrollChangedListener, Filter.FilterListener {

	/** Editor Styles **/
	public static final String TAG = "DroidWriter";
	
	private static final int STYLE_BOLD = 0;
	private static final int STYLE_ITALIC = 1;
	private static final int STYLE_UNDERLINED = 2;
	private static final int STYLE_BACKGROUND = 3;
	private static final int STYLE_FOREGROUND = 4;
	
	/** Structure **/
	private int mInputType;
	
	/** Attribute Reference Elements **/
	protected Integer fgColor;
	protected Integer bgColor;
	private Button bgButton;
	private Button fgButton;
	private View tsButton;
    private ToggleButton boldToggle;
    private ToggleButton italicsToggle;
    private ToggleButton underlineToggle;
    
    /** Attribute Set Elements **/
	private Integer mComposingBackground = Color.argb(255, 212, 212, 212);
	private Integer mComposingForeground = null;
    
    /** Autocomplete Elements **/
	private int mThreshold = 3;
	private PopupWindow mPopup;
	private PopupDataSetObserver mObserver;
	
	private DropDownListView mDropDownList;
	private ListAdapter mAdapter;
    private Filter mFilter;
    private MultiAutoCompleteTextView.Tokenizer mTokenizer = new WordTokenizer();
    private AdapterView.OnItemClickListener mItemClickListener;
    private AdapterView.OnItemSelectedListener mItemSelectedListener;
    private boolean mBlockCompletion = false;
    private CompletionConverter mConverter = new CompletionConverter() {
		@Override
		public CharSequence convert(Object completion) {
			CharSequence text = "";
			if(mFilter != null) text = mFilter.convertResultToString(completion);
			else if(completion != null) completion.toString();
			return text;
		}
	};
    private Drawable mSelector = null;
    protected static final Integer FOREGROUND_BACKGROUND = 0x6EFFFFFF;
    
    /** Input Connection Wrapper **/
    private InputConnectionWrapper mConnectionWrapper;
    
    /** HTML Image Loading **/
    private Html.ImageGetter imageGetter;

    /**
     * Converts an item of the RichEditText's data adapter into the text
     * that replaces the current token.
     */
    public interface CompletionConverter {
        /**
         * Returns a completion string
         * @param completion
         */
        public CharSequence convert(Object completion);
    }
    
    /**
     * Base constructor.
     *
     * @param context Application's Context handle.
     */
    public RichEditText(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    /**
     * Constructor that creates the view from an XML configuration file.
     *
     * @param context Application's Context handle.
     * @param attrs   XML attributes broadcasted via the default namespace.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    /**
     * Constructor that creates the view from an XML configuration file and applies a local style.
     *
     * @param context  Activity handle or a handle to the global application.
     * @param attrs    XML attributes broadcasted via the default namespace.
     * @param defStyle The style to be applied.
     */
    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }
    
    /* ========================================
	 * (*-*) Factory Configuration Methods
	 * ======================================== */
    
    /**
     * Sets the converter for the RichEditText
     * @param converter
     */
    public void setConverter(CompletionConverter converter) {
    	mConverter = converter;
    }
    
    @SuppressWarnings("deprecation")
	private void initialize(Context context, AttributeSet attrs, int defStyle) {
    	TypedArray a = null;
    	if(attrs == null) {
    		a = context.obtainStyledAttributes(R.styleable.RichEditText);
    	} else {
    		a = context.obtainStyledAttributes(
    			attrs, R.styleable.RichEditText, defStyle, 0);
    	}
    	
    	// Attribute indices within R.styleable.RichEditText
    	mComposingBackground = a.getColor(0, mComposingBackground);
    	// The composing foreground stays null, and no foreground is applied, unless the attribute
    	// is given.
    	if(a.hasValue(1)){
    		mComposingForeground = a.getColor(1, 0);
    	}
    	
    	mPopup = new PopupWindow(context);
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopup.setClippingEnabled(false);
        mPopup.setOutsideTouchable(true);
        
        // Showing the list may change the input type. Dismissal puts the saved type back.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            	// Restore original input type
                setInputType(mInputType);
            }
        });
        
        Drawable bg = a.getDrawable(2);
        mPopup.setBackgroundDrawable(bg);
        
        mSelector = a.getDrawable(3);
        
        mThreshold = a.getInt(4, mThreshold);
        
        // The TypedArray must be recycled after the last read. Reads after this line are not
        // allowed.
        a.recycle();
        
        // Use DroidWriter text styling
        addTextChangedListener(new DWTextWatcher());

        // Forward text changes to the autocomplete hooks
        addTextChangedListener(new TextWatcher() {
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		doOnTextChanged(s, start, before, count);
        	}
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        		doBeforeTextChanged(s, start, count, after);
        	}
        	public void afterTextChanged(Editable s) {
        		doAfterTextChanged(s);
        	}
        });
        
        // The input type is saved after the superclass applied XML attributes. The popup's dismiss
        // listener restores this value.
        mInputType = getInputType();
    }
    
    /* ========================================
	 * (*-*) Listener Hooks
	 * ======================================== */
    
    /**
     * Sets the listener to be called when an item in the drop down list is
     * clicked.
     *
     * @param l The item click listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mItemClickListener = l;
    }
    
    /**
     * Sets the listener to be called when an item in the drop down list is
     * selected.
     * @param l The item selected listener.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        mItemSelectedListener = l;
    }
    
    private void buildPopup() {
        // A showing popup already has its list. Rebuilding it would replace the list under the
        // current selection.
        if(mPopup.isShowing()) return;

        Context context = getContext();
        mDropDownList = new DropDownListView(context);
        mDropDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                performCompletion(view, position, id);
            }
        });

        mDropDownList.setFocusable(true);
        mDropDownList.setFocusableInTouchMode(true);
        mDropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != -1) {
                	DropDownListView dropDownList = mDropDownList;

                    if (dropDownList != null) dropDownList.mListSelectionHidden = false;
                }
                
                if(mItemSelectedListener != null) mItemSelectedListener.onItemSelected(parent, view, position, id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            	if(mItemSelectedListener != null) mItemSelectedListener.onNothingSelected(parent);
            }
        });

        mDropDownList.setOnScrollListener(new AbsListView.OnScrollListener()  {
            @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        mDropDownList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        if(mSelector != null) mDropDownList.setSelector(mSelector);
        mDropDownList.setAdapter(mAdapter);
        mPopup.setContentView(mDropDownList);
    }
    
    /**
     * <p>Changes the list of data used for auto completion. The provided list
     * must be a filterable list adapter.</p>
     * 
     * <p>The caller is still responsible for managing any resources used by the adapter.
     * Notably, when the AutoCompleteTextView is closed or released, the adapter is not notified.
     * A common case is the use of {@link android.widget.CursorAdapter}, which
     * contains a {@link android.database.Cursor}. When the cursor adapter is not needed anymore,
     * the caller should release the cursor's data by calling
     * {@link android.database.Cursor#close()} on the adapter cursor.</p>
     *
     * @param adapter the adapter holding the auto completion data
     *
     * @see #getAdapter()
     * @see android.widget.Filterable
     * @see android.widget.ListAdapter
     */
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        // The old adapter is unregistered before replacement, so one observer never watches two
        // adapters.
        if(mObserver == null) {
            mObserver = new PopupDataSetObserver();
        } else if(mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        
        mAdapter = adapter;

        if (mAdapter != null) {
            mFilter = ((Filterable) mAdapter).getFilter();
            adapter.registerDataSetObserver(mObserver);
        } else {
            mFilter = null;
        }
        
        if(mDropDownList != null) {
            mDropDownList.setAdapter(mAdapter);
        }
    }
    
    /**
     * Returns the current adapter for the RichEditText.
     * @return
     */
    public ListAdapter getAdapter() {
    	return mAdapter;
    }
    
    /* ========================================
	 * (*-*) Children Method Configuration
	 * ======================================== */
    
    /**
     * Text insertion method.
     * @param chars Characters to be inserted in current location.
     */
    private void insert(CharSequence chars) {
    	int start = getSelectionStart();
    	int stop = getSelectionEnd();
    	
    	// Order the selection bounds
    	if(start > stop) {
    		int i = start;
    		start = stop;
    		stop = i;
    	}
    	
    	Editable editable = getText();
    	editable.replace(start, stop, chars);
    }
    
    /**
     * Text styling method.
     * @param styleId ID of the style to apply.
     */
    @TargetApi(9)
    private void toggleStyle(int styleId) {
    	int start = getSelectionStart();
    	int stop = getSelectionEnd();
    	
    	// Order the selection bounds
    	if(start > stop) {
    		int i = start;
    		start = stop;
    		stop = i;
    	}
    	
    	// A collapsed selection changes nothing here. Styling of typed text comes from
    	// DWTextWatcher and the toggle states.
    	int length = stop - start;
    	if(length > 0) {
    		int rStart = start;
    		int rStop = stop;
    		
    		Spannable text = getText();
    		// Keep track of styles in the selection to keep the related ones
    		boolean styled = false;
    		switch(styleId) {
    		case STYLE_BOLD:
    			StyleSpan[] boldSpan = text.getSpans(start, stop, StyleSpan.class);
	    		for (int i = 0; i < boldSpan.length; i++) {
	    			if(boldSpan[i].getStyle() == android.graphics.Typeface.BOLD) {
			    		int j = text.getSpanStart(boldSpan[i]);
			    		
			    		// rStart and rStop grow to the union of every removed span. Example: bold
			    		// [2,10) with selection [4,6) gives rStart 2 and rStop 10. Turning bold
			    		// off then restores [2,4) and [6,10).
			    		if(j < rStart) rStart = j;
			    		j = text.getSpanEnd(boldSpan[i]);
			    		if(j > rStop) rStop = j;
			    		
			    		text.removeSpan(boldSpan[i]);
			    		styled = true;
	    			}
	    		}
	    		
	    		// Existing spans stay removed only when the toggle button is now unchecked
	    		if(styled && boldToggle != null && !boldToggle.isChecked()) {
	    			styled = true;
	    		} else {
	    			styled = false;
	    		}
	    		
	    		// Apply bold to selection and to any bold it overlapped
	    		if(!styled && length > 0) {
	    			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), rStart, rStop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}
	    		else {
	    			// Restore bold outside the selection
		    		if(rStart < start) {
		    			// The left piece is EXCLUSIVE_EXCLUSIVE, so text typed at the selection
		    			// start does not inherit the style. The right piece keeps an inclusive end
		    			// like every other span here.
		    			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), rStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		}
		    		if(rStop > stop) {
		    			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), stop, rStop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    		}
	    		}
	    		break;
    		case STYLE_ITALIC:
    			// Only spans whose style is exactly ITALIC are matched. BOLD_ITALIC spans are left
    			// in place.
    			StyleSpan[] italicSpan = text.getSpans(start, stop, StyleSpan.class);
    			for (int i = 0; i < italicSpan.length; i++) {
    				if(italicSpan[i].getStyle() == android.graphics.Typeface.ITALIC) {
			    		int j = text.getSpanStart(italicSpan[i]);
			    		
			    		if(j < rStart) rStart = j;
			    		j = text.getSpanEnd(italicSpan[i]);
			    		if(j > rStop) rStop = j;
			    		
			    		text.removeSpan(italicSpan[i]);
			    		styled = true;
    				}
	    		}

	    		if(styled && italicsToggle != null && !italicsToggle.isChecked()) styled = true;
	    		else styled = false;
	    		
	    		if(!styled && length > 0) {
	    			text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), rStart, rStop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		} else {
	    			if(rStart < start) text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), rStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		if(rStop > stop)   text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), stop, rStop, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}
	    		break;
    		case STYLE_UNDERLINED:
    			// Existing underline stylings
	    		UnderlineSpan[] underSpan = text.getSpans(start, stop, UnderlineSpan.class);
	    		// Remove existing underlines so we don't overlap
	    		for (int i = 0; i < underSpan.length; i++) {
		    		int j = text.getSpanStart(underSpan[i]);
		    		if(j < rStart) rStart = j;
		    		
		    		j = text.getSpanEnd(underSpan[i]);
		    		if(j > rStop) rStop = j;
		    		
		    		text.removeSpan(underSpan[i]);
		    		styled = true;
	    		}
	    		
	    		if(styled && underlineToggle != null && !underlineToggle.isChecked()) styled = true;
	    		else styled = false;
	    		
	    		if(!styled && length > 0) {
	    			text.setSpan(new UnderlineSpan(),
	    				rStart,
	    				rStop,
	    				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		} else {
	    			if(rStart < start) {
		    			text.setSpan(new UnderlineSpan(),
	    					rStart,
	    					start,
	    					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		}
		    		if(rStop > stop) {
		    			text.setSpan(new UnderlineSpan(),
	    					stop,
	    					rStop,
	    					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    		}
	    		}
	    		break;
    		case STYLE_BACKGROUND:
    			BackgroundColorSpan[] bgSpan = text.getSpans(start, stop, BackgroundColorSpan.class);
	    		Integer oldBackground = null;
	    		// Remove existing backgrounds so we don't overlap
	    		for (int i = 0; i < bgSpan.length; i++) {
	    			int j = text.getSpanStart(bgSpan[i]);
	    			if(j < rStart) rStart = j;
	    			
	    			j = text.getSpanEnd(bgSpan[i]);
	    			if(j > rStop) rStop = j;
	    			
	    			// Save old background color
	    			oldBackground = bgSpan[i].getBackgroundColor();
	    			text.removeSpan(bgSpan[i]);
	    		}
    			
    			// Apply the selected background color
	    		if(bgColor != null) {
	    			text.setSpan(new BackgroundColorSpan(bgColor),
	    				start,
	    				stop,
	    				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}

    			// Mend the old stylings
	    		if(rStart < start && oldBackground != null) {
	    			text.setSpan(new BackgroundColorSpan(oldBackground),
	    				rStart,
	    				start,
	    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}
	    		if(rStop > stop && oldBackground != null) {
	    			text.setSpan(new BackgroundColorSpan(oldBackground),
	    				stop,
	    				rStop,
	    				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}
	    		break;
    		case STYLE_FOREGROUND:
    			ForegroundColorSpan[] fgSpan = text.getSpans(start, stop, ForegroundColorSpan.class);
	    		Integer oldForeground = null;
    			// Remove existing foregrounds so we don't overlap
	    		for (int i = 0; i < fgSpan.length; i++) {
	    			int j = text.getSpanStart(fgSpan[i]);
	    			if(j < rStart) rStart = j;
	    			
	    			j = text.getSpanEnd(fgSpan[i]);
	    			if(j > rStop) rStop = j;
	    			
	    			// Save old foreground color
	    			oldForeground = fgSpan[i].getForegroundColor();
	    			text.removeSpan(fgSpan[i]);
	    		}
    			
    			// Apply the selected foreground color
	    		if(fgColor != null) {
	    			text.setSpan(new ForegroundColorSpan(fgColor),
	    				start,
	    				stop,
	    				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}

    			// Mend the old stylings
	    		if(rStart < start && oldForeground != null) {
	    			text.setSpan(new ForegroundColorSpan(oldForeground),
	    				rStart,
	    				start,
	    				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}
	    		if(rStop > stop && oldForeground != null) {
	    			text.setSpan(new ForegroundColorSpan(oldForeground),
	    				stop,
	    				rStop,
	    				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	    		}
	    		break;
    		default:
    			// Unknown style ID
    			break;
    		}
    		
    		// Keep the selection
    		setSelection(start, stop);
    	}
    }
    
    /**
     * Updates the style buttons to match the selection.
     */
    @Override
	public void onSelectionChanged(int selStart, int selEnd) {
    	boolean bold = false;
    	boolean italic = false;
    	boolean underlined = false;
    	
    	// These locals shadow the fields of the same name. setForeground and setBackground copy
    	// them into the fields, so moving the cursor also changes the color used for new typing.
    	Integer fgColor = null;
    	Integer bgColor = null;
    	
    	super.onSelectionChanged(selStart, selEnd);
    	
    	Editable editable = getText();
    	
    	// cursor style picked up based on previous character
    	if(selStart > 0 && selStart == selEnd) {
    		CharacterStyle[] appliedStyles = editable.getSpans(selStart - 1, selStart, CharacterStyle.class);
    		
    		for (int i = 0; i < appliedStyles.length; i++) {
    			// skip spans of the text being composed
    			int flags = editable.getSpanFlags(appliedStyles[i]);
    			// Spans carrying SPAN_COMPOSING are the IME highlight set in setComposingText, not
    			// user styling.
    			if((flags & Spanned.SPAN_COMPOSING) > 0) continue;
				
				if(appliedStyles[i] instanceof StyleSpan) {
					if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.BOLD) {
						bold = true;
					} else if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.ITALIC) {
						italic = true;
					} else if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.BOLD_ITALIC) {
						italic = true;
						bold = true;
					}
				} else if(appliedStyles[i] instanceof UnderlineSpan) {
					underlined = true;
				} else if(appliedStyles[i] instanceof ForegroundColorSpan) {
					fgColor = ((ForegroundColorSpan) appliedStyles[i]).getForegroundColor();
				} else if(appliedStyles[i] instanceof BackgroundColorSpan) {
					bgColor = ((BackgroundColorSpan) appliedStyles[i]).getBackgroundColor();
				}
			}
    	} else {
    		// only styles covering the whole selection count
    		CharacterStyle[] appliedStyles = getText().getSpans(selStart, selEnd, CharacterStyle.class);

    		for (int i = 0; i < appliedStyles.length; i++) {
    			// skip spans of the text being composed
    			int flags = editable.getSpanFlags(appliedStyles[i]);
    			if((flags & Spanned.SPAN_COMPOSING) > 0) continue;
				
				if(appliedStyles[i] instanceof StyleSpan) {
					if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.BOLD) {
						// With a range selected, a style only counts if one span covers the whole
						// range. Pieced-together spans leave the toggle unchecked.
						if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
							bold = true;
						}
					} else if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.ITALIC) {
						if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
							italic = true;
						}
					} else if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.BOLD_ITALIC) {
						if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
							italic = true;
							bold = true;
						}
					}
				} else if(appliedStyles[i] instanceof UnderlineSpan) {
					if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
						underlined = true;
					}
				} else if(appliedStyles[i] instanceof ForegroundColorSpan) {
					if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
						fgColor = ((ForegroundColorSpan) appliedStyles[i]).getForegroundColor();
					}
				} else if(appliedStyles[i] instanceof BackgroundColorSpan) {
					if(getText().getSpanStart(appliedStyles[i]) <= selStart && getText().getSpanEnd(appliedStyles[i]) >= selEnd) {
						bgColor = ((BackgroundColorSpan) appliedStyles[i]).getBackgroundColor();
					}
				}
			}
    	}

    	// Toggles may not be bound yet, so each one is checked for null.
    	if(boldToggle != null) {
    		if(bold) boldToggle.setChecked(true);
	    	else boldToggle.setChecked(false);
    	}
    	if(italicsToggle != null) {
	    	if(italic) italicsToggle.setChecked(true);
	    	else italicsToggle.setChecked(false);
    	}
    	if(underlineToggle != null) {
	    	if(underlined) underlineToggle.setChecked(true);
	    	else underlineToggle.setChecked(false);
    	}
    	
    	setForeground(fgColor, FOREGROUND_BACKGROUND);
    	// The background button's label is drawn in the current foreground color, or black when
    	// none is set.
    	setBackground(fgColor == null ? Color.BLACK : fgColor, bgColor);
    }
    
	/**
	 * Stores the foreground color and shows it on the foreground button.
	 * @param foreground
	 * @param background
	 */
    private void setForeground(Integer foreground, Integer background) {
    	if(fgButton != null) {
			SpannableString s = new SpannableString(fgButton.getText());
			ForegroundColorSpan[] fg = s.getSpans(0, s.length(), ForegroundColorSpan.class);
			for(ForegroundColorSpan f : fg) {
				s.removeSpan(f);
			}
			
			// Fall back to the current text color for display
			fgColor = foreground;
			if(foreground == null) foreground = this.getCurrentTextColor();
			
			s.setSpan(new ForegroundColorSpan(foreground), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if(background != null) {
				BackgroundColorSpan[] bg = s.getSpans(0, s.length(), BackgroundColorSpan.class);
				for(BackgroundColorSpan b : bg) {
					s.removeSpan(b);
				}
				s.setSpan(new BackgroundColorSpan(background), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			fgButton.setText(s);
    	}
    }
    
    /**
     * Stores the background color and shows it on the background button.
     * @param foreground
	 * @param background
     */
    private void setBackground(Integer foreground, Integer background) {
    	if(bgButton != null) {
			SpannableString s = new SpannableString(bgButton.getText());
			BackgroundColorSpan[] bg = s.getSpans(0, s.length(), BackgroundColorSpan.class);
			for(BackgroundColorSpan b : bg) {
				s.removeSpan(b);
			}
			
			// Fall back to yellow for display
			bgColor = background;
			if(background == null) background = Color.YELLOW;
			
			if(foreground != null) {
				ForegroundColorSpan[] fg = s.getSpans(0, s.length(), ForegroundColorSpan.class);
				for(ForegroundColorSpan f : fg) {
					s.removeSpan(f);
				}
				s.setSpan(new ForegroundColorSpan(foreground), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			s.setSpan(new BackgroundColorSpan(background), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			bgButton.setText(s);
    	}
    }
    
    /* ========================================
	 * (*-*) Text Methods
	 * ======================================== */
    
    public Spanned getSpannedText() {
    	return getText();
    }
    
    public void setSpannedText(Spanned spannedText) {
		setText(spannedText);
    }
    
    public String getStringText() {
    	return getText().toString();
    }
    
    public void setStringText(String stringText) {
		setText(stringText);
    }
    
    public String getTextHTML() {
		return Html.toHtml(getText());
    }
    
    public void setTextHTML(String htmlText) {
		setText(Html.fromHtml(htmlText, imageGetter, null));
    }
    
    /* ========================================
	 * (*-*) Assisted Setting Methods
	 * ======================================== */
    
    public void setImageGetter(Html.ImageGetter imageGetter) {
    	this.imageGetter = imageGetter;
    }
    
    public void setBoldToggleButton(ToggleButton button) {
    	if(button != null) {
	    	boldToggle = button;
	    	boldToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
			    	toggleStyle(STYLE_BOLD);
				}
			});
    	}
    }
    
    public void setItalicsToggleButton(ToggleButton button) {
    	italicsToggle = button;
    	italicsToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	toggleStyle(STYLE_ITALIC);
			}
		});
    }
    
    public void setUnderlineToggleButton(ToggleButton button) {
    	underlineToggle = button;
    	underlineToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	toggleStyle(STYLE_UNDERLINED);
			}
		});
    }
    
    public void setBackgroundButton(Button button) {
    	bgButton = button;
    	bgButton.setOnClickListener(configureColorButton(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid items are read back as Integer, so the color adapter must hold Integer
				// colors.
				Integer color = position < 0 ? null : ((Integer) ((Adapter) parent.getAdapter()).getItem(position));
				// setBackground has to run before toggleStyle, because toggleStyle reads the
				// bgColor field it sets. A null color, from position -1, removes the background
				// from the selection.
				setBackground((fgColor == null ? getCurrentTextColor() : fgColor), color);
				toggleStyle(STYLE_BACKGROUND);
			}
		}));
    }
    
    public void setForegroundButton(Button button) {
    	fgButton = button;
    	fgButton.setOnClickListener(configureColorButton(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer color = position<0 ? null : ((Integer) ((Adapter) parent.getAdapter()).getItem(position));
				// The same order applies here: the fgColor field must be set before toggleStyle
				// reads it.
				setForeground(color, FOREGROUND_BACKGROUND);
		    	toggleStyle(STYLE_FOREGROUND);		    		
			}
		}));
    }
    
    public void setTimestampButton(View button) {
    	tsButton = button;
    	tsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long t = System.currentTimeMillis();
				Context c = getContext();
				insert(String.format("%s %s", Util.date(c, t), Util.time(c, t)));
			}
		});
    }
    
	private View.OnClickListener configureColorButton(final AdapterView.OnItemClickListener listener) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is captured before the dialog opens, because showing it may move
				// the selection. It is restored before the listener runs, so the color applies to
				// the range the user chose.
				final int start = getSelectionStart();
				final int stop = getSelectionEnd();
			
				Context c = getContext();
				LayoutInflater factory = LayoutInflater.from(c);
				final View view = factory.inflate(R.layout.emotion_selector, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				GridView grid = (GridView) view.findViewById(R.id.gallery);
	
				ColorPickerAdapter adapt = new ColorPickerAdapter(c);
				grid.setAdapter(adapt);
				builder.setView(view);
				final AlertDialog dialog = builder.setPositiveButton(R.string.none, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Return selection to original position
						setSelection(start, stop);
						// Set null color
						listener.onItemClick(null, view, -1, -1L);
						dialog.dismiss();
					}
				}).create();
				
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// Return selection to original position
						setSelection(start, stop);
						
						// Set new color
						listener.onItemClick(parent, itemView, position, id);
						dialog.dismiss();
					}
				});
	
				// Show the dialog
				dialog.show();
			}
		};
	}
	
	/**
	 * Set a button as an emoticon inserter
	 * @param button
	 * @param imageResource
	 */
	public void setImageInsertButton(View button, final String imageResource) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = Selection.getSelectionStart(getText());
				Spanned emoticon = Html.fromHtml("<img src=\""+imageResource+"\">", imageGetter, null);
				// The image goes in at the selection start without replacing any selected text.
				getText().insert(i, emoticon);
			}
		});
	}
    
	/**
	 * Binds a button to clear the RichEditText
	 * @param button
	 */
	public void setClearButton(View button) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also drops every span on it.
				setText("");
			}
		});
	}
    
    /* ========================================
	 * (*-*) Listener Methods
	 * ======================================== */
    
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // These toggles are captured when the connection is created. They are written back after
        // every setComposingText.
        final ToggleButton underline = underlineToggle;
        final ToggleButton italics = italicsToggle;
        final ToggleButton bold = boldToggle;
        
        InputConnection wrapper = super.onCreateInputConnection(outAttrs);
        mConnectionWrapper = new InputConnectionWrapper(wrapper, true) {
        	@Override
        	public boolean finishComposingText() {
        		boolean ret = super.finishComposingText();
        		return ret;
        	}
        	
			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				// Style spans the IME put on composing text are dropped while the matching toggle
				// is bound, so styling comes only from DWTextWatcher. Color spans are always
				// dropped.
				if(text instanceof Spannable) {
					if(Util.DEMO_MODE) Util.debug("RICH COMPOSE input composing start === "+Html.toHtml((Spanned)text));
					
					Spannable t = (Spannable) text;
			    	CharacterStyle[] appliedStyles = t.getSpans(0, t.length(), CharacterStyle.class);
					for (CharacterStyle s : appliedStyles) {
						if(s instanceof StyleSpan) {
							if(((StyleSpan) s).getStyle() == Typeface.BOLD) {
								if(boldToggle != null) t.removeSpan(s);
								else boldToggle = null;
							} else if(((StyleSpan) s).getStyle() == Typeface.ITALIC) {
								if(italicsToggle != null) t.removeSpan(s);
								else italicsToggle = null;
							}
						} else if(s instanceof UnderlineSpan) {
							if(underlineToggle != null) t.removeSpan(s);
							else underlineToggle = null;
						} else if(s instanceof ForegroundColorSpan) {
							t.removeSpan(s);
						} else if(s instanceof BackgroundColorSpan) {
							t.removeSpan(s);
						}
			    	}
					
					// Mark the composing text with the composing colors
					t.setSpan(new BackgroundColorSpan(mComposingBackground), 0, text.length(), Spanned.SPAN_COMPOSING);
					if(mComposingForeground != null){
						t.setSpan(new ForegroundColorSpan(mComposingForeground), 0, text.length(), Spanned.SPAN_COMPOSING);
					}
					
					if(Util.DEMO_MODE) Util.debug("RICH COMPOSE input composing end === "+Html.toHtml((Spanned)text));
				}
				
				boolean ret = super.setComposingText(text, newCursorPosition);
				
				// restore the toggle buttons captured when the connection was created
				underlineToggle = underline;
				boldToggle = bold;
				italicsToggle = italics;
				return ret;
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				if(Util.DEMO_MODE) Util.debug("RICH EDIT input commit === "+text);
				return super.commitText(text, newCursorPosition);
			}
        };
        
		return mConnectionWrapper;
	}

	/*
	 * Handle illegal touches: exceptions thrown while the framework
	 * processes the touch are logged and the event counts as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		// Exceptions from the superclass touch handling are logged, and the event counts as
		// handled.
		try{
			ret =  super.onTouchEvent(event);
		} catch(Exception ex) {
			Util.debug("Error ???", ex);
		}
		return ret;
	}
	
    /**
     * Indicates whether the popup menu is showing.
     * 
     * @return true if the popup menu is showing, false otherwise
     */
    public boolean isPopupShowing() { return mPopup.isShowing(); }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // BACK is caught before the IME, so the first press closes the drop-down instead of hiding
        // the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            // BACK closes the drop down
            dismissDropDown();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// SPACE always goes to the text. ENTER and DPAD_CENTER go to the list only when an item is
    	// selected. Other keys go to the list while it shows.
    	boolean consumed = false;
    	// With no item selected, ENTER and DPAD_CENTER go to the text field
    	if (isPopupShowing() && keyCode != KeyEvent.KEYCODE_SPACE
    			&& (mDropDownList.getSelectedItemPosition() >= 0
    				|| (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER))) {
            int curIndex = mDropDownList.getSelectedItemPosition();
            // With no adapter these extremes make any UP or DOWN match the edge test below. The
            // key is then swallowed and the selection cleared.
            int firstItem = Integer.MAX_VALUE;
            int lastItem = Integer.MIN_VALUE;

            ListAdapter adapter = mAdapter;

            if (adapter != null) {
                firstItem = 0;
                lastItem = adapter.getCount() - 1;
            }

            if ((keyCode == KeyEvent.KEYCODE_DPAD_UP && curIndex <= firstItem) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && curIndex >= lastItem)) {
            	// When the selection is at the top, we block the key
            	// event to prevent focus from moving.
                clearListSelection();
                // Focus for typing returns to the text, so the IME is needed again. When the list
                // takes the key it is set to not needed.
                mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                showDropDown();
                return true;
            } else {
            	mDropDownList.mListSelectionHidden = false;
            	// Let the list try to consume the movement
                consumed = mDropDownList.onKeyDown(keyCode, event);
                if (consumed) {
                	mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                	
                	// send to the child view
                	mDropDownList.requestFocusFromTouch();
                    showDropDown();
                    
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return true;
                    }
                } else {
                	if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (curIndex == lastItem) {
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (curIndex == firstItem) {
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return true;
                    }
                }
            }
		}
    	
    	if (!consumed) {
            consumed = super.onKeyDown(keyCode, event);
            // TAB is consumed while the popup shows. The completion runs on key up.
            if (isPopupShowing() && keyCode == KeyEvent.KEYCODE_TAB)
            	return true;
            
            if(consumed && isPopupShowing()) {
                // After a text edit any list highlight is stale, so it is hidden.
                if(mDropDownList != null) clearListSelection();
            }
    	}
    	
        return consumed;
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean consumed = false;
        if (mPopup.isShowing() && mDropDownList.getSelectedItemPosition() >= 0) {
            consumed = mDropDownList.onKeyUp(keyCode, event);
            if (consumed) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // The list's own key-up handling performs the item click and its completion
                    // first. After this dismissal, the performCompletion call below finds the
                    // popup closed and only dismisses again.
                    dismissDropDown();
                }
            }
        }
        if(consumed && (keyCode == KeyEvent.KEYCODE_ENTER ||
        	keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        	keyCode == KeyEvent.KEYCODE_TAB)) {
            performCompletion(null, -1, -1);
        	return true;
        }
        
        // TAB completes with the list's selected item, since position is -1. LEFT and RIGHT close
        // the list and are consumed.
        if (isPopupShowing() && (keyCode == KeyEvent.KEYCODE_TAB))
            performCompletion(null, -1, -1);
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        		keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            dismissDropDown();
        }
        else return super.onKeyUp(keyCode, event);
        return true;
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        // A change in size or position moves the cursor line, so a showing popup is repositioned.
        if (isPopupShowing()) showDropDown();

        return result;
    }
    
    public void doBeforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    private void doOnTextChanged(CharSequence s, int start, int before, int count) {}

    public void doAfterTextChanged(Editable s) {
        // mBlockCompletion is set during performCompletion, so the replacement text does not start
        // a new filter.
        if (!mBlockCompletion) {
            if(enoughToFilter()) {
                if(mFilter != null) {
                	int selectionEnd = getSelectionEnd();
                    int myStart = mTokenizer.findTokenStart(s, selectionEnd);
                    // Filtering is asynchronous. Results arrive in onFilterComplete, which shows
                    // or dismisses the list.
                    mFilter.filter(s.subSequence(myStart, selectionEnd), this);
                } else {
                    dismissDropDown();
                }
            } else {
                dismissDropDown();
                // Filtering null clears the filter's results when the token is too short.
                if(mFilter != null) mFilter.filter(null);
            }
        }
    }
    
    /* ========================================
	 * (*-*) Dropdown Positioning
	 * ======================================== */
    
    /**
     * Positions and shows the drop down below or above the line of the cursor.
     */
    private void showDropDown() {
    	
        int pos = getSelectionStart();
        
        Layout layout = getLayout();
        if(layout != null) {
            int ln = layout.getLineForOffset(pos);
            int lb = layout.getLineBaseline(ln);
            int la = layout.getLineAscent(ln);
            
            int mH = lb;
            int mW = getWidth();
            
            // Worked numbers: width 400 gives a margin mX1 of 20 and a popup width of 400 − 60 =
            // 340.
            int mX1 = (int) Math.round(mW*0.05);
            mW -= mX1*3;
            
            int[] xy = new int[2];
            getLocationInWindow(xy);
            // mH becomes the cursor line's baseline in window coordinates.
            mH += xy[1];
            int mH1 = mH;
            
            Rect r = new Rect();
            if(getGlobalVisibleRect(r, null)) {
	            // The popup is shown only while the cursor baseline lies within this view's
	            // visible area. Otherwise it is dismissed.
	            if((mH > r.top) && (mH <= r.bottom)) {
	    			getWindowVisibleDisplayFrame(r);
	    			// This stays at Integer.MAX_VALUE when no list is built yet. The explicit
	    			// height is then always kept.
	    			int ht = 0x7FFFFFFF;
	                if(mDropDownList != null) {
	                	int specW = MeasureSpec.makeMeasureSpec(mW, MeasureSpec.EXACTLY);
	                	int specH = MeasureSpec.makeMeasureSpec(r.bottom, MeasureSpec.AT_MOST);
			            mDropDownList.measure(specW, specH);
			            ht = mDropDownList.getMeasuredHeight();
	                }

	    			if(mH < (r.bottom - r.top) / 2) {
	    				// Cursor in the upper half: show below the line
		    			mH = (r.bottom - (mH - la + 4));
		    			mH1 -= la;
		    			if(mH > ht) {
		    				mH = ViewGroup.LayoutParams.WRAP_CONTENT;
		    			}
		    			
	    			} else {
	    				// Cursor in the lower half: show above the line
		    			mH += la - 8;
		    			mH1 = r.top + 4;
		    			if(mH > ht) {
		    				mH1 = mH - ht;
		    				mH = ViewGroup.LayoutParams.WRAP_CONTENT;
		    			}
	    			}
	    			
	    			mPopup.setOutsideTouchable(true);
	    			// A non-focusable popup keeps focus and the IME on this view. Keys reach the
	    			// list only through onKeyDown and onKeyUp.
	    			mPopup.setFocusable(false);
	    			mPopup.setTouchable(true);
		            if(!isPopupShowing()) {
		            	mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		            	buildPopup();
		            	
		            	mPopup.setWidth(mW);
		            	mPopup.setHeight(mH);
		            	mPopup.showAtLocation(this, 0, mX1, mH1);
		            } else {
		            	mPopup.update(mX1, mH1, mW, mH, true);
		            }
		            
		            registerForScrollChanged();
		            
		            // Input flags are changed only while the saved mInputType is still current, so
		            // they are changed once per showing. The popup's dismiss listener puts
		            // mInputType back.
		            if(mInputType == getInputType() && (mInputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
		            	int flags = mInputType & ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT
		            			| EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE
		            			| EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
		            			| EditorInfo.TYPE_TEXT_VARIATION_PHONETIC;
		            	
		            	setInputType(flags);
		            }
	            } else {
	            	dismissDropDown();
	            }
            } else {
            	dismissDropDown();
            }
        }
    }
    
    /**
     * Stops listening for scroll changes
     */
    private void unregisterForScrollChanged() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.removeOnScrollChangedListener(this);
        
        // Make sure to remove from softinputwindow innerscrolling
		ViewParent p = getParent();
		
		// The walk skips any non-View parents to reach the nearest ancestor View. Its observer
		// catches scrolling of the enclosing content.
		while(p != null && !(p instanceof View)) { p = p.getParent(); }
		if(p == null) return;
        vto = ((View)p).getViewTreeObserver();
        vto.removeOnScrollChangedListener(this);
    }

    /**
     * Override for scroll changed, show dropdown
     */
    @Override
    public void onScrollChanged() {
    	showDropDown();
    }
    
    /**
     * Starts listening for scroll changes
     */
    private void registerForScrollChanged() {
    	// showDropDown calls this on every reposition. Removing first keeps the listener from
    	// piling up on the observers.
    	unregisterForScrollChanged();
    	
        ViewTreeObserver vto = getViewTreeObserver();
        
    	// Make sure to post to softinputwindow innerscrolling
		ViewParent p = getParent();
		
		while(!(p instanceof View)) { p = p.getParent(); }
        ViewTreeObserver parentVto = ((View)p).getViewTreeObserver();
        parentVto.addOnScrollChangedListener(this);         
        
        // Normal Scroll Listener
	    if(vto != null) vto.addOnScrollChangedListener(this); 
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) dismissDropDown();
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) dismissDropDown();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();     
    }

    @Override
	protected void onDetachedFromWindow() {
        // The drop-down is dismissed and scroll listeners removed before the superclass detaches
        // the view.
        dismissDropDown();
        super.onDetachedFromWindow();
    }
    
    private void dismissDropDown() {
    	// This removes the listener from both observers that registerForScrollChanged used.
    	unregisterForScrollChanged();
        mPopup.dismiss();
        // Clearing the content and the list means buildPopup makes a fresh list next time.
        // mDropDownList is non-null only while the popup is built and showing, and key handling
        // relies on that.
        mPopup.setContentView(null);
        mDropDownList = null;
    }

    public void onFilterComplete(int count) {
        updateDropDownForFilter(count);
    }

    private void updateDropDownForFilter(int count) {
        // No list is shown for a window that has gone GONE. A later filter result may still arrive
        // there.
        if (getWindowVisibility() == GONE) return;

        if (count > 0 && enoughToFilter()) {
            if (hasFocus() && hasWindowFocus())  showDropDown();
        } else dismissDropDown();
    }
    
    /* ========================================
	 * (*-*) Token Configuration
	 * ======================================== */

    /**
     * Determines when the drop down will be popping up.
     *
     * @return boolean
     */
    public boolean enoughToFilter() {
    	boolean ret = false;
        Editable text = getText();

        int end = getSelectionEnd();
        if (end < 0 || mTokenizer == null) return ret;
        
        int start = mTokenizer.findTokenStart(text, end);
        // Example with mThreshold 3: "hello wor" with the cursor at the end gives the token "wor",
        // of length 3, which is enough.
        if (end - start >= mThreshold)ret = true;
        
        return ret;
    }
    
    protected void replaceText(CharSequence text) {
        // Composing text is finished first, so the IME's composing region does not overlap the
        // replaced token.
        clearComposingText();
        
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(getText(), end);

        Editable editable = getText();
        String original = TextUtils.substring(editable, start, end);

        // The original token is recorded on the text, so QwertyKeyListener can revert the
        // replacement.
        QwertyKeyListener.markAsReplaced(editable, start, end, original);
        editable.replace(start, end, mTokenizer.terminateToken(text));
    }
    
    private void performCompletion(View selectedView, int position, long id) {
        if(isPopupShowing()) {
           	Object selectedItem;
           	// A negative position comes from the keyboard path. The item is then the list's
           	// current selection, and the popup must be showing for the list to exist.
           	if(position < 0) {
               	selectedItem = mDropDownList.getSelectedItem();
           	} else {
        		selectedItem = mAdapter.getItem(position);
        	}
            if (selectedItem == null) return;
            
            mBlockCompletion = true;
            CharSequence text;
            
            // The default converter is always set. Only setConverter(null) makes the filter or
            // String.valueOf handle the item.
            if(mConverter != null) {
            	text = mConverter.convert(selectedItem);
            } else if(mFilter != null) {
            	text = mFilter.convertResultToString(selectedItem);
            } else text = String.valueOf(selectedItem);
            
            replaceText(text);
            
            mBlockCompletion = false;
            
            // Item Listener
            if (mItemClickListener != null) {
                DropDownListView list = mDropDownList;

                // On the keyboard path the listener receives the list's selected view, position
                // and id.
                if (selectedView == null || position < 0) {
                	selectedView = list.getSelectedView();
                	position = list.getSelectedItemPosition();
                    id = list.getSelectedItemId();
                }
                mItemClickListener.onItemClick(list, selectedView, position, id);
            }
        }
        dismissDropDown();
    }

    /**
     * Clear the list selection.  This may only be temporary, as user input will often bring
     * it back.
     */
    public void clearListSelection() {
        final DropDownListView list = mDropDownList;
        if(list != null) {   
            // WARNING: Please read the comment where mListSelectionHidden is declared
        	list.mListSelectionHidden = true;
        	list.requestLayout();
        }
    }
    
    private static class DropDownListView extends ListView {
        private boolean mListSelectionHidden;
        private boolean mHijackFocus = true;

        /*
         * WARNING: This is a workaround for a touch mode issue.
         *
         * Touch mode is propagated lazily to windows. This causes problems in
         * the following scenario:
         * - Type something in the AutoCompleteTextView and get some results
         * - Move down with the d-pad to select an item in the list
         * - Move up with the d-pad until the selection disappears
         * - Type more text in the AutoCompleteTextView *using the soft keyboard*
         *   and get new results; you are now in touch mode
         * - The selection comes back on the first item in the list, even though
         *   the list is supposed to be in touch mode
         *
         * Using the soft keyboard triggers the touch mode change but that change
         * is propagated to our window only after the first list layout, therefore
         * after the list attempts to resurrect the selection.
         *
         * The trick to work around this issue is to pretend the list is in touch
         * mode when we know that the selection should not appear, that is when
         * we know the user moved the selection away from the list.
         *
         * This boolean is set to true whenever we explicitely hide the list's
         * selection and reset to false whenever we know the user is about to
         * modify the contents of the text view.
         */

		public DropDownListView(Context context) {
            super(context);
            // A zero cache color hint lets the popup background show through while the list
            // scrolls.
            setCacheColorHint(0);
        }

        /* ****************************************************************
         * (*_*) Touch Mode Override Methods
         * ************************************************************* */

        @Override
        public boolean isInTouchMode() {
        	// WARNING: Please read the comment where mListSelectionHidden is declared
            return (mHijackFocus && mListSelectionHidden) || super.isInTouchMode();
        }

        @Override
        public boolean hasWindowFocus() {
            // mHijackFocus is never changed, so the list always reports window focus and focus. It
            // draws its selection as focused while real focus stays in the edit text.
            return mHijackFocus || super.hasWindowFocus();
        }
        
        @Override
        public boolean isFocused() {
            return mHijackFocus || super.isFocused();
        }

        @Override
        public boolean hasFocus() {
            return mHijackFocus || super.hasFocus();
        }
	}

    /* ****************************************************************
     * (*_*) Popup Adapter Control
     * ************************************************************* */
    private class PopupDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // New data changes the list height, so the popup is re-measured and placed again.
            if (mPopup.isShowing()) {
                // Reposition the popup for the new data
                showDropDown();
            }
        }

        @Override
        public void onInvalidated() {
            dismissDropDown();
        }
    }
    
    /* ****************************************************************
     * (*_*) Internal Classes
     * ************************************************************* */
    public static class WordTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    	
		/**
		 * The token delimiters.
		 */
		public static final String TOKENS = "\n\r\b ,.:;!?=(){}[]<>";
    	
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            
            // Example: "a,bc" with the cursor at 4 gives a token start of 2, just after the comma.
            // At text start the result is 0.
            while (i > 0 && TOKENS.indexOf(text.charAt(i - 1)) < 0) {
                i--;
            }
            
            return i;
        }
        
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (TOKENS.indexOf(text.charAt(i)) >= 0) {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }
        
        public CharSequence terminateToken(CharSequence text) {
            // No separator is appended, so a completion replaces the token as is.
            return text;
        }
    }
    
    /**
     * Applies the active toggle styles and foreground color to newly typed text.
     */
	private class DWTextWatcher implements TextWatcher {
    	
    	private int mLastPosition = -1;
    	/** Whether the last edit removed a single character or the text was empty */
    	private boolean mIsBackspace = false;
    	
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		// A single-character deletion gives count 1 and after 0. Replacing two characters with
    		// one (count 2, after 1) also counts. So does any change made while the text was
    		// empty, such as the first typed character.
    		mIsBackspace = ((count - after)==1 || s.length() == 0);
    		if(Util.DEMO_MODE) Util.debug("RICH EDIT before === "+getTextHTML());
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if(Util.DEMO_MODE) Util.debug("RICH EDIT on === "+getTextHTML());
        }
        
        @Override
        public void afterTextChanged(Editable editable) {
        	
        	int selectStart = Selection.getSelectionStart(getText());
        	
        	// skip deletions (except at the first character) and unchanged positions
        	if ((mIsBackspace && selectStart != 1) || mLastPosition == selectStart) return;
        	// Selection.getSelectionStart gives -1 when there is no selection. It is clamped to 0,
        	// so nothing is styled, but mLastPosition still becomes 0.
        	if(selectStart < 0) selectStart = 0;
        	mLastPosition = selectStart;
    		if(Util.DEMO_MODE) Util.debug("RICH EDIT after === "+getTextHTML());
    		if(selectStart > 0) {
    			// style the character just before the cursor
    			selectStart--;
        		
        		// With the cursor at 5 this reads the spans over [4,5), the character just typed.
        		CharacterStyle[] appliedStyles = editable.getSpans(selectStart, selectStart+1, CharacterStyle.class);

        		StyleSpan oldForeBoldSpan = null;
        		StyleSpan oldForeItalSpan = null;
        		UnderlineSpan oldUIndline = null;
        		ForegroundColorSpan oldForeground = null;
        		
        		for (int i = 0; i < appliedStyles.length; i++) {
        			// clear out empty spans
    				if(editable.getSpanStart(appliedStyles[i]) == editable.getSpanEnd(appliedStyles[i])) {
    					editable.removeSpan(appliedStyles[i]);
    					continue;	
    				}
        			// skip spans of the text being composed
        			int flags = editable.getSpanFlags(appliedStyles[i]);
        			if((flags & Spanned.SPAN_COMPOSING) > 0) continue;
    				
    				if(appliedStyles[i] instanceof StyleSpan) {
    					if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.BOLD) {
    						oldForeBoldSpan = (StyleSpan)appliedStyles[i];
    					} else if(((StyleSpan) appliedStyles[i]).getStyle() == Typeface.ITALIC) {
    						oldForeItalSpan = (StyleSpan)appliedStyles[i];
    					}
    				} else if(appliedStyles[i] instanceof UnderlineSpan) {
    					oldUIndline = (UnderlineSpan)appliedStyles[i];
    				} else if(appliedStyles[i] instanceof ForegroundColorSpan) {
    					ForegroundColorSpan span = (ForegroundColorSpan)appliedStyles[i];
    					// With no chosen color the last matching span wins. With a chosen color
    					// the first one found is kept.
    					if(fgColor == null || oldForeground == null) {
    						oldForeground = span;
    					}
    				}
    			}
        		
        		if(boldToggle != null) {
	        		// The one-character span is SPAN_EXCLUSIVE_INCLUSIVE, so characters typed
	        		// right after it extend it. The existing-span check keeps spans from stacking
	        		// on every keystroke.
	        		if(boldToggle.isChecked() && oldForeBoldSpan == null) {
	        			editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectStart, selectStart+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        		} else if(!boldToggle.isChecked() && oldForeBoldSpan != null) {
	        			int left = editable.getSpanStart(oldForeBoldSpan);
	        			int right = editable.getSpanEnd(oldForeBoldSpan);
	        			// split the span around the new character
	        			editable.removeSpan(oldForeBoldSpan);
	        			// move left piece, if there is one
	        			if(left <= selectStart)
	        				editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), left, selectStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        			// move right piece, if there is one
			    		if(right > selectStart+1)
			    			editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectStart+1, right, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        		}
        		}
        		if		(italicsToggle != null && italicsToggle.isChecked() && oldForeItalSpan == null) {
        			editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectStart, selectStart+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        		} else if((italicsToggle != null && !italicsToggle.isChecked() && oldForeItalSpan != null)) {
        			int left = editable.getSpanStart(oldForeItalSpan);
        			int right = editable.getSpanEnd(oldForeItalSpan);
        			// split the span around the new character
        			editable.removeSpan(oldForeItalSpan);
        			// move left piece, if there is one
        			if(left <= selectStart)
        				editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), left, selectStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        			// move right piece, if there is one
		    		if(right > selectStart+1)
		    			editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectStart+1, right, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        		}
        		if		(underlineToggle != null && underlineToggle.isChecked() && oldUIndline == null) {
        			editable.setSpan(new UnderlineSpan(), selectStart, selectStart+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        		} else if((underlineToggle != null && !underlineToggle.isChecked() && oldUIndline != null)) {
        			int left = editable.getSpanStart(oldUIndline);
        			int right = editable.getSpanEnd(oldUIndline);
        			// split the span around the new character
        			editable.removeSpan(oldUIndline);
        			// move left piece, if there is one
        			if(left <= selectStart)
        				editable.setSpan(new UnderlineSpan(), left, selectStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        			// move right piece, if there is one
		    		if(right > selectStart+1)
		    			editable.setSpan(new UnderlineSpan(), selectStart+1, right, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        		}
        		if		(fgColor != null && oldForeground == null) {
        			editable.setSpan(new ForegroundColorSpan(fgColor), selectStart, selectStart+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        		} else if(oldForeground != null && (fgColor == null || oldForeground.getForegroundColor() != fgColor)){
        			int left = editable.getSpanStart(oldForeground);
        			int right = editable.getSpanEnd(oldForeground);
        			// split the span around the new character
        			editable.removeSpan(oldForeground);
        			// move left piece, if there is one
        			if(left < selectStart) {
        				if(Util.DEMO_MODE) Util.debug("RICH EDIT left "+left+":"+selectStart);
        				editable.setSpan(new ForegroundColorSpan(oldForeground.getForegroundColor()), left, selectStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        			}
        			// move right piece, if there is one
		    		if(right > selectStart+1) {
		    			if(Util.DEMO_MODE) Util.debug("RICH EDIT right "+(selectStart+1)+":"+right);
		    			editable.setSpan(new ForegroundColorSpan(oldForeground.getForegroundColor()), selectStart+1, right, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    		}
		    		
		    		if(Util.DEMO_MODE) Util.debug("RICH EDIT new "+selectStart+":"+(selectStart+1));
        			if(fgColor != null) {
        				editable.setSpan(new ForegroundColorSpan(fgColor), selectStart, selectStart+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        			}
        		}
        		
    		}
    		if(Util.DEMO_MODE) Util.debug("RICH EDIT final === "+getTextHTML());
        }
        
    }
}
