/*
 * Builds a tip dialog from a layout, configures it and returns it without showing it, so the
 * caller must call show(). The dialog sits at the top of the window at full width, with a
 * transparent window background. It can only be closed through its buttons.
 */
package com.up72.childrendub.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.up72.childrendub.R;

public class DialogManager {

    public static Dialog showHasChanceTip(Context context, String msg, String btnMsg, final Runnable listener) {
        final Dialog recordCountTipDialog = new Dialog(context, R.style.ShareDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_match_count_tip, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View close = view.findViewById(R.id.close);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        View cancel = view.findViewById(R.id.cancel);
        // An empty or null btnMsg gives a single confirm button labelled with the default text.
        // Any other value labels confirm with it and also shows cancel.
        if(TextUtils.isEmpty(btnMsg)){
            confirm.setText("确定");
            confirm.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
        }else{
            confirm.setText(btnMsg);
            confirm.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        }
        close.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordCountTipDialog.dismiss();
            }
        });
        // The dialog is dismissed before the listener runs. The listener is called without a null
        // check, so callers must pass one.
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordCountTipDialog.dismiss();
                listener.run();
            }
        });
        TextView tip = (TextView) view.findViewById(R.id.tip);
        // msg is read as HTML, so markup in it is rendered and literal angle brackets must be
        // escaped.
        tip.setText(Html.fromHtml(msg));
        WindowManager.LayoutParams lp = recordCountTipDialog.getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A transparent window background lets the inflated layout's own background and shape
        // show.
        recordCountTipDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        recordCountTipDialog.getWindow().setAttributes(lp);
        recordCountTipDialog.setContentView(view);
        // With both flags off, neither back nor an outside touch closes the dialog, so only the
        // buttons dismiss it.
        recordCountTipDialog.setCanceledOnTouchOutside(false);
        recordCountTipDialog.setCancelable(false);
        // setLayout is applied after setContentView so the window ends up at full width and
        // content height.
        recordCountTipDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return recordCountTipDialog;

    }
}
