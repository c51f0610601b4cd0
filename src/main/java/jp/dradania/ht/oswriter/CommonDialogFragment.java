/*
 * Builds an AlertDialog from keys in the fragment's argument Bundle and reports user actions back
 * through the callback interfaces below. onCreateDialog reads each optional key in turn: title, up
 * to three messages, list items, an inflated layout, a caller-supplied view and up to three
 * buttons. A plain value goes straight to the builder, while a value with a color or size gets its
 * own TextView. Every callback receives the fragment tag and the created dialog. Listeners are
 * registered through setOnListener, and the custom-view and show listeners are read only while the
 * dialog is being built.
 */
package jp.dradania.ht.oswriter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * DialogFragment クラス
 */
public class CommonDialogFragment extends DialogFragment {
    // ------------------------------
    // インターフェース
    // ------------------------------
    /**
     * onSetCustomLayoutListener
     */
    @FunctionalInterface
    public interface onSetCustomLayoutListener {
        /**
         * Called once per onCreateDialog with the fragment tag and the activity; the returned view
         * is appended after any layout inflated from the layout key.
         */
        public View onSetCustomLayout(String tag, Context context);
    }

    /**
     * onItemClickListener
     */
    @FunctionalInterface
    public interface onItemClickListener {
        /**
         * Receives the label exactly as shown, after any resource id has been resolved to text,
         * and its zero-based position in the list.
         */
        public void onClick(String tag, Dialog alertDialog, String item, int which);
    }
    /**
     * onButtonClickListener
     */
    @FunctionalInterface
    public interface onButtonClickListener {
        /**
         * One listener serves all three buttons; which carries the framework's
         * DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL value, so an
         * implementation tells the buttons apart by it.
         */
        public void onClick(String tag, Dialog alertDialog, int which);
    }
    /**
     * onShowListener
     */
    @FunctionalInterface
    public interface onShowListener {
        /**
         * Fires when the dialog window is shown, but only if the listener was registered before
         * onCreateDialog ran.
         */
        void onShow(String tag, Dialog alertDialog);
    }
    /**
     * onDismissListener
     */
    @FunctionalInterface
    public interface onDismissListener {
        /**
         * Fires from the fragment's onDismiss, after the base class has handled the dismissal.
         */
        void onDismiss(String tag, Dialog alertDialog);
    }


    // ------------------------------
    // 定数
    // ------------------------------
    public static final String FIELD_TITLE          = "title";
    /**
     * The title, message, list and label keys take either a String or an int string resource id;
     * color keys take a color int passed to setTextColor, and size keys take a size in dip.
     */
    public static final String FIELD_TITLE_COLOR    = "title_color";
    public static final String FIELD_TITLE_SIZE     = "title_size";
    public static final String FIELD_MESSAGE        = "message";
    public static final String FIELD_MESSAGE_SIZE   = "message_size";
    public static final String FIELD_MESSAGE_COLOR  = "message_color";
    public static final String FIELD_MESSAGE2       = "message2";
    public static final String FIELD_MESSAGE2_SIZE  = "message2_size";
    public static final String FIELD_MESSAGE2_COLOR = "message2_color";
    public static final String FIELD_MESSAGE3       = "message3";
    public static final String FIELD_MESSAGE3_SIZE  = "message3_size";
    public static final String FIELD_MESSAGE3_COLOR = "message3_color";
    /**
     * Holds either a String array or an int array of string resource ids, never both.
     */
    public static final String FIELD_LIST_ITEMS     = "list_items";
    /**
     * A layout resource id, inflated into the shared vertical layout.
     */
    public static final String FIELD_LAYOUT         = "layout";
    /**
     * Each button is created only if its label key is present, so a dialog may have no buttons at
     * all.
     */
    public static final String FIELD_LABEL_POSITIVE = "label_positive";
    public static final String FIELD_LABEL_NEGATIVE = "label_negative";
    public static final String FIELD_LABEL_NEUTRAL  = "label_neutral";

    // ------------------------------
    // メンバ変数
    // ------------------------------
    private AlertDialog mAlertDialog;

    // -- リスナー --
    private onSetCustomLayoutListener mOnSetCustomLayoutListener;   // 【オプション】カスタムレイアウトリスナー
    /**
     * Read at tap time, so registering it after the dialog is created still works.
     */
    private onItemClickListener mOnItemClickListener;               // 【オプション】アイテムリスナー
    /**
     * Read at tap time and shared by the positive, negative and neutral buttons.
     */
    private onButtonClickListener mOnButtonClickListener;           // 【オプション】ボタンリスナー

    /**
     * Read only while onCreateDialog builds the dialog.
     */
    private onShowListener mOnShowListener;
    /**
     * Read when the fragment is dismissed.
     */
    private onDismissListener mOnDismissListener;

    /**
     * onCreateDialog
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class's dialog is not kept; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);
        // --------------------------------------------------
        // フィールドデータを判定して各属性設定
        // --------------------------------------------------
        // フィールド引数
        Bundle args = getArguments();

        // 大枠AlertDialog部品を作成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // 共通レイアウトを作成
        LinearLayout commonLayout = new LinearLayout(getActivity());
        // Stacks the styled messages, then the inflated layout, then the listener's view, in that
        // order.
        commonLayout.setOrientation(LinearLayout.VERTICAL);
        // Set whenever a view is added to commonLayout; only then is commonLayout attached with
        // setView, so a plain dialog gets no empty view.
        boolean isCommonLayoutAlt = false;

        // -------------------
        // タイトル部品設定
        // -------------------
        if(args.containsKey(FIELD_TITLE)){
            // Bundle.getString returns null when the key holds a non-String value, so null here
            // means the title was stored as a string resource id.
            String title = args.getString(FIELD_TITLE);
            if(title == null){
                title = getString(args.getInt(FIELD_TITLE));
            }

            boolean isTextColorAlt = false;
            int textColor = 0;
            if(args.containsKey(FIELD_TITLE_COLOR)){
                isTextColorAlt = true;
                textColor = args.getInt(FIELD_TITLE_COLOR);
            }
            boolean isTextSizeAlt = false;
            int textSize = 0;
            if(args.containsKey(FIELD_TITLE_SIZE)){
                isTextSizeAlt = true;
                textSize = args.getInt(FIELD_TITLE_SIZE);
            }

            // A color or a size forces a custom TextView title, because setTitle takes neither;
            // for example, title_size=20 alone gives a bold 20dip title in the default color.
            if( isTextColorAlt || isTextSizeAlt == true ){
                TextView tv = new TextView(getActivity());
                tv.setText(title);
                if( isTextColorAlt == true ){
                    tv.setTextColor(textColor);
                }
                if( isTextSizeAlt == true ){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                // カスタムタイトル用の余白
                int tv_padding_top = 26;
                int tv_padding_left = 36;
                int tv_padding_right = 36;
                int tv_padding_bottom = 0;
                // setPadding works in pixels, not dip: 36px on the left and right, 26px on top,
                // none at the bottom.
                tv.setPadding(tv_padding_left,tv_padding_top,tv_padding_right,tv_padding_bottom);

                builder.setCustomTitle(tv);
            }else{
                builder.setTitle(title);
            }
        }

        // ---------------------
        // 共用文字部品設定解析
        // ---------------------
        // MEMO. 現状決め打ちで3つ
        int textColor;
        // These locals are shared by all three message blocks, and each block resets them before
        // use.
        int textSize;
        boolean isTextColorAlt;
        boolean isTextSizeAlt;
        String message;

        // -------------------
        // メッセージ部品設定
        // -------------------
        //
        if(args.containsKey(FIELD_MESSAGE)){
            // Null means the message was stored as a string resource id rather than a String.
            message = args.getString(FIELD_MESSAGE);
            if(message == null){
                message = getString(args.getInt(FIELD_MESSAGE));
            }
            isTextColorAlt = false;
            textColor = 0;
            if(args.containsKey(FIELD_MESSAGE_COLOR)){
                isTextColorAlt = true;
                textColor = args.getInt(FIELD_MESSAGE_COLOR);
            }
            isTextSizeAlt = false;
            textSize = 0;
            if(args.containsKey(FIELD_MESSAGE_SIZE)){
                isTextSizeAlt = true;
                textSize = args.getInt(FIELD_MESSAGE_SIZE);
            }
            // A styled message becomes a TextView in commonLayout. An unstyled one goes to
            // setMessage, and the builder keeps only one message, so a later unstyled message
            // replaces an earlier one.
            if( isTextColorAlt != false || isTextSizeAlt != false ){
                TextView tv = new TextView(getActivity());
                tv.setText(message);
                if( isTextColorAlt != false ){
                    tv.setTextColor(textColor);
                }
                if( isTextSizeAlt == true ){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }

                // Messages get 12px of top padding, against the title's 26px.
                int tv_padding_top = 12;
                int tv_padding_left = 36;
                int tv_padding_right = 36;
                int tv_padding_bottom = 0;
                tv.setPadding(tv_padding_left,tv_padding_top,tv_padding_right,tv_padding_bottom);

                // Styled messages are stacked in key order, above any inflated or listener view.
                commonLayout.addView(tv);
                isCommonLayoutAlt = true;
            }else{
                builder.setMessage(message);
            }
        }

        // --------------------
        // メッセージ2部品設定
        // --------------------
        if(args.containsKey(FIELD_MESSAGE2)){
            // Handled the same way as the first message, using the message2 color and size keys.
            message = args.getString(FIELD_MESSAGE2);
            if(message == null){
                message = getString(args.getInt(FIELD_MESSAGE2));
            }
            isTextColorAlt = false;
            textColor = 0;
            if(args.containsKey(FIELD_MESSAGE2_COLOR)){
                isTextColorAlt = true;
                textColor = args.getInt(FIELD_MESSAGE2_COLOR);
            }
            isTextSizeAlt = false;
            textSize = 0;
            if(args.containsKey(FIELD_MESSAGE2_SIZE)){
                isTextSizeAlt = true;
                textSize = args.getInt(FIELD_MESSAGE2_SIZE);
            }

            if( isTextColorAlt != false || isTextSizeAlt != false ){
                TextView tv = new TextView(getActivity());
                tv.setText(message);
                if( isTextColorAlt != false ){
                    tv.setTextColor(textColor);
                }
                if( isTextSizeAlt == true ){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }

                int tv_padding_top = 12;
                int tv_padding_left = 36;
                int tv_padding_right = 36;
                int tv_padding_bottom = 0;
                tv.setPadding(tv_padding_left,tv_padding_top,tv_padding_right,tv_padding_bottom);

                commonLayout.addView(tv);
                isCommonLayoutAlt = true;
            }else{
                // Replaces any unstyled first message already set on the builder.
                builder.setMessage(message);
            }
        }

        // --------------------
        // メッセージ3部品設定
        // --------------------
        if(args.containsKey(FIELD_MESSAGE3)){
            // Handled the same way as the first message, using the message3 color and size keys.
            message = args.getString(FIELD_MESSAGE3);
            if(message == null){
                message = getString(args.getInt(FIELD_MESSAGE3));
            }
            isTextColorAlt = false;
            textColor = 0;
            if(args.containsKey(FIELD_MESSAGE3_COLOR)){
                isTextColorAlt = true;
                textColor = args.getInt(FIELD_MESSAGE3_COLOR);
            }
            isTextSizeAlt = false;
            textSize = 0;
            if(args.containsKey(FIELD_MESSAGE3_SIZE)){
                isTextSizeAlt = true;
                textSize = args.getInt(FIELD_MESSAGE3_SIZE);
            }

            if( isTextColorAlt != false || isTextSizeAlt != false ){
                TextView tv = new TextView(getActivity());
                tv.setText(message);
                if( isTextColorAlt != false ){
                    tv.setTextColor(textColor);
                }
                if( isTextSizeAlt == true ){
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }

                int tv_padding_top = 12;
                int tv_padding_left = 36;
                int tv_padding_right = 36;
                int tv_padding_bottom = 0;
                tv.setPadding(tv_padding_left,tv_padding_top,tv_padding_right,tv_padding_bottom);

                commonLayout.addView(tv);
                isCommonLayoutAlt = true;
            }else{
                // When all three messages are present and unstyled, only message3 is shown.
                builder.setMessage(message);
            }
        }

        // ---------------------
        // リストアイテム部品設定
        // ---------------------
        //
        final ArrayList<String> itemArrayList = new ArrayList<String>();
        if(args.containsKey(FIELD_LIST_ITEMS)){
            // getStringArray returns null when the key holds an int array, so the else branch
            // resolves each int as a string resource id; for example, two ids become their two
            // texts in the same order.
            String[] items = args.getStringArray(FIELD_LIST_ITEMS);
            if( items != null ) {
                for (int i = 0; i < items.length; i++) {
                    itemArrayList.add(items[i]);
                }
            }else{
                int[] itemsR = args.getIntArray(FIELD_LIST_ITEMS);
                for (int i = 0; i < itemsR.length; i++) {
                    itemArrayList.add( getString(itemsR[i]) );
                }
            }
        }
        // A key holding an empty array adds no list, the same as a missing key.
        if( itemArrayList.isEmpty() == false ){
            String[] items = itemArrayList.toArray( new String[0] );

            // itemArrayList stays captured by the click callback, which maps the tapped index back
            // to its label.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
            public void onClick(DialogInterface dialog, int which) {
                    if(mOnItemClickListener != null) {
                        // mAlertDialog is assigned after builder.create, so by tap time it holds
                        // the shown dialog.
                        mOnItemClickListener.onClick(getTag(), mAlertDialog, itemArrayList.get(which), which);
                    }
                }
            });
        }

        // ---------------------
        // カスタムレイアウト設定
        // ---------------------
        if(args.containsKey(FIELD_LAYOUT)){
            int layoutResId = args.getInt(FIELD_LAYOUT);
            // Inflated with no parent, so the root view's layout params from the XML are not
            // applied by this call.
            View customLayout = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
            commonLayout.addView(customLayout);
            isCommonLayoutAlt = true;
        }
        // The listener's view is added as well as any inflated layout, so both can appear
        // together.
        if(mOnSetCustomLayoutListener != null) {
            View customLayout = mOnSetCustomLayoutListener.onSetCustomLayout(getTag(), getActivity());
            commonLayout.addView(customLayout);
            isCommonLayoutAlt = true;
        }
        // A single setView carries every styled message and custom view.
        if( isCommonLayoutAlt != false ) {
            builder.setView(commonLayout);
        }

        // ---------------------
        // ボタンラベル設定
        // ---------------------
        if(args.containsKey(FIELD_LABEL_POSITIVE)){
            // Null means the label was stored as a string resource id.
            String positiveLabel = args.getString(FIELD_LABEL_POSITIVE);
            if( positiveLabel == null ){
                positiveLabel = getString(args.getInt(FIELD_LABEL_POSITIVE));
            }

            // After this callback returns, the AlertDialog dismisses itself, which leads to
            // onDismiss below.
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                if(mOnButtonClickListener != null) {
                        mOnButtonClickListener.onClick(getTag(), mAlertDialog, which);
                    }
                }
            });
        }
        if(args.containsKey(FIELD_LABEL_NEGATIVE)){
            // Null means the label was stored as a string resource id.
            String negativeLabel = args.getString(FIELD_LABEL_NEGATIVE);
            if( negativeLabel == null ){
                negativeLabel = getString(args.getInt(FIELD_LABEL_NEGATIVE));
            }

            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                if(mOnButtonClickListener != null) {
                        mOnButtonClickListener.onClick(getTag(), mAlertDialog, which);
                    }
                }
            });
        }
        if(args.containsKey(FIELD_LABEL_NEUTRAL)){
            // Null means the label was stored as a string resource id.
            String neutralLabel = args.getString(FIELD_LABEL_NEUTRAL);
            if( neutralLabel == null ){
                neutralLabel = getString(args.getInt(FIELD_LABEL_NEUTRAL));
            }

            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mOnButtonClickListener != null) {
                        mOnButtonClickListener.onClick(getTag(), mAlertDialog, which);
                    }
                }
            });
        }

        // ---------------------
        // ダイアログ作成
        // ---------------------
        mAlertDialog = builder.create();

        // Attached only if the listener exists at creation time; registering it later has no
        // effect on this dialog.
        if(mOnShowListener != null){
            mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    mOnShowListener.onShow(getTag(), mAlertDialog);
                }
            });
        }

        // The same instance is passed to every callback as the dialog.
        return mAlertDialog;
    }

    /**
     * onDismiss
     * @param dialog
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The base class handles the dismissal first, then the callback receives the same dialog
        // instance that the other callbacks saw.
        super.onDismiss(dialog);

        if(mOnDismissListener != null){
            mOnDismissListener.onDismiss(getTag(), mAlertDialog);
        }
    }

    // ------------------------------
    // セッター定義部
    // ------------------------------
    /**
     * setOnListener
     */
    public void setOnListener(Object oh) {
        // The checks are independent, so an object implementing several interfaces is registered
        // for each of them. Null, or an object implementing none of them, changes nothing, and a
        // new registration replaces the previous one for that interface.
        if(oh instanceof onSetCustomLayoutListener) {
            mOnSetCustomLayoutListener = (onSetCustomLayoutListener) oh;
        }
        if(oh instanceof onItemClickListener) {
            mOnItemClickListener = (onItemClickListener) oh;
        }
        if(oh instanceof onButtonClickListener) {
            mOnButtonClickListener = (onButtonClickListener) oh;
        }
        if(oh instanceof onShowListener) {
            mOnShowListener = (onShowListener) oh;
        }
        if(oh instanceof onDismissListener) {
            mOnDismissListener = (onDismissListener) oh;
        }
    }
}
