/*
 * Builds a bottom-sheet form for a product review, a product inquiry or a one-to-one support
 * inquiry, chosen by the two flags with support taking precedence. Tapping save checks that the
 * trimmed title and content are non-blank, then locks the sheet through busy and hands the values
 * to submit. The sheet stays locked until submit calls its done function: null closes the sheet,
 * and any other string is shown as the error.
 */
package co.kr.quarafen.app

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

private const val ELLIPSIS = "\u2026"

/**
 * Submit receives the title, content, rating and private flag plus a done callback, and it must
 * call done exactly once to unlock the sheet.
 */
class NativeFeedbackSheet(
    context: Context,
    review: Boolean,
    support: Boolean = false,
    submit: (title: String, content: String, rating: Int, privateInquiry: Boolean, done: (String?) -> Unit) -> Unit
) : BottomSheetDialog(context) {
    // Set while a submission is in flight; blocks cancel and repeated saves.
    private var busy = false
    init { val f = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(context,20),dp(context,20),dp(context,20),dp(context,24))
    }
    // Support is checked before review, so passing both flags gives the support heading.
    f.addView(label(context,if(support)"1:1 문의 작성" else if(review)"후기 작성" else"상품문의").apply{textSize=24f})
    f.addView(label(context,if(support)"본인과 관리자만 확인합니다. 답변은 1:1 문의내역에서 확인하세요. 카드번호·비밀번호는 입력하지 마세요. 현재 텍스트 문의를 지원합니다." else if(review)"실제 주문 내역으로 작성 가능 여부를 확인합니다." else"개인정보가 포함되면 비밀글로 문의해 주세요."))
    val title=EditText(context).apply{hint=if(review)"후기 제목" else"문의 제목";setSingleLine(true);textSize=16f}
    f.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context,56)))
    // Index 4 is preselected, so a review whose rating is left alone submits 4 + 1 = 5.
    val rating=Spinner(context); rating.adapter=ArrayAdapter(context,android.R.layout.simple_spinner_dropdown_item,listOf("1점","2점","3점","4점","5점")); rating.setSelection(4); rating.contentDescription="별점 1~5"
    // The checkbox is read on every submit even when it is not shown, so reviews and support
    // inquiries always pass true for the private flag.
    val secret=CheckBox(context).apply{text="비밀글로 문의";isChecked=true}
    if(review){f.addView(label(context,"별점"));f.addView(rating, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,48)))} else if(!support) f.addView(secret)
    val content=EditText(context).apply{hint=if(review)"상품을 사용한 경험을 남겨 주세요." else"문의 내용을 입력해 주세요.";inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE;minLines=5;gravity=Gravity.TOP;textSize=16f}
    f.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,180)))
    val err=label(context,"").apply{setTextColor(Color.rgb(180,35,35));visibility=View.GONE}; f.addView(err)
    // Cancel does nothing while busy, so the sheet cannot close under an in-flight submission.
    val buttons=LinearLayout(context); val cancel=Button(context).apply{text="취소";setOnClickListener{if(!busy)dismiss()}}; val save=Button(context).apply{text="등록";isAllCaps=false}
    buttons.addView(cancel, LinearLayout.LayoutParams(0,dp(context,52),1f)); buttons.addView(save, LinearLayout.LayoutParams(0,dp(context,52),1f)); f.addView(buttons)
    // Until done runs, both buttons are disabled and setCancelable(false) also blocks back-press
    // and outside-tap dismissal.
    save.setOnClickListener { if(busy) return@setOnClickListener; val t=title.text.toString().trim();val c=content.text.toString().trim(); if(t.isBlank()||c.isBlank()){err.text="제목과 내용을 입력해 주세요.";err.visibility=View.VISIBLE;return@setOnClickListener}; busy=true; save.isEnabled=false; cancel.isEnabled=false; setCancelable(false); save.text="등록 중$ELLIPSIS"; err.visibility=View.GONE
        // Done updates views, so submit must call it on the main thread.
        submit(t,c,rating.selectedItemPosition+1,secret.isChecked) { reason -> busy=false; save.isEnabled=true; cancel.isEnabled=true; setCancelable(true); save.text="등록"; if(reason==null) dismiss() else { err.text=reason; err.visibility=View.VISIBLE; err.announceForAccessibility(reason) } } }
    // Resize mode shrinks the window for the keyboard, and the scroll view keeps the lower fields
    // reachable. Skipping the collapsed state means a drag goes straight from expanded to hidden.
    setContentView(ScrollView(context).apply{isFillViewport=true;addView(f)}); window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); setOnShowListener { behavior.state=BottomSheetBehavior.STATE_EXPANDED; behavior.skipCollapsed=true }}
}

/**
 * Truncates rather than rounds; for example, 20 at density 2.625 gives 52.5, which becomes 52
 * pixels.
 */
private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
private fun label(context: Context, value: String) = TextView(context).apply { text=value;textSize=16f;setTextColor(Color.rgb(27,39,57));setPadding(0,dp(context,8),0,dp(context,8)) }
