/*
 * Label-plus-field row configured from XML: the setupInfo attributes supply the label text and
 * whether the field starts enabled. Setters then write the field's value, background and enabled
 * state. Clicks set through setOnClickListener go to the EditText rather than to this layout.
 */
package com.zenvarex.etong.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.etong.R;

public class SetupUserLinear extends LinearLayout {
	TextView mTextView;
	EditText mEditText;
	public SetupUserLinear(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The attributes are read here and released by recycle once both values are applied.
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.setupInfo);
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_layout_setup_linear, this);

		mTextView = (TextView) view.findViewById(R.id.txtKey);
		mEditText = (EditText)view.findViewById(R.id.edtValue);
		// The enabled flag defaults to true when not set.
		mTextView.setText(arr.getText(R.styleable.setupInfo_textStr));
		mEditText.setEnabled(arr.getBoolean(R.styleable.setupInfo_editable, true));
		arr.recycle();
	}

	public void setEditText(String value){

		// The literal string "null" shows as empty; the value must be non-null since equals is
		// called on it.
		if(value.equals("null")){
			mEditText.setText("");
		}
		else{
			mEditText.setText(value);
		}
	}
	
	public String getEditText(){
		
		return mEditText.getText().toString();
	}
	
	public void setEditBackground(int resId){
		mEditText.setBackgroundResource(resId);
	}	
	public void setEditBackgroundColor(int resId){
		mEditText.setBackgroundResource(resId);
	}
	public void setEditable(boolean val){
		
		mEditText.setEnabled(val);
	}
	
	@Override
	public void setOnClickListener(OnClickListener clickListener){
		// Overrides the layout's own listener, so the listener is attached to the field instead of
		// the row.
		mEditText.setOnClickListener(clickListener);
	}
}
