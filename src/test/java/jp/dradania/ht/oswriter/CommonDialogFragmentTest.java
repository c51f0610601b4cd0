/*
 * Drives CommonDialogFragment through its Bundle arguments and its listeners, on a MainActivity
 * set up with the Android 9 profile. show registers one listener of each kind, and each appends a
 * line to the shared events list, so a test can compare the exact order of the show, click and
 * dismiss callbacks. Text checks read every visible TextView of the dialog window in tree order
 * through Phone.texts. The second test also checks the color, size and bold style given to the
 * title and the messages.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogFragmentTest {
    /**
     * JUnit creates a fresh instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    /** Shows the dialog from the bundle with every listener set, as a caller of the fragment does. */
    private AlertDialog show(Bundle bundle) {
        Phone.android9();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CommonDialogFragment fragment = new CommonDialogFragment();
        fragment.setArguments(bundle);
        // setOnListener is overloaded per listener interface, so each lambda is cast to pick its
        // overload. Without the cast, a lambda has no target type to bind to.
        fragment.setOnListener((CommonDialogFragment.onItemClickListener) (tag, dialog, item, which) -> events.add(tag + " item " + item + " " + which));
        fragment.setOnListener((CommonDialogFragment.onButtonClickListener) (tag, dialog, which) -> events.add(tag + " button " + which));
        fragment.setOnListener((CommonDialogFragment.onShowListener) (tag, dialog) -> events.add(tag + " shown"));
        fragment.setOnListener((CommonDialogFragment.onDismissListener) (tag, dialog) -> events.add(tag + " dismissed"));
        // The custom-layout listener returns a TextView naming the tag. It appears as the line
        // "custom view of t" in the dialog text.
        fragment.setOnListener((CommonDialogFragment.onSetCustomLayoutListener) (tag, context) -> custom(context, "custom view of " + tag));
        // "t" is the tag that every listener receives as its first argument.
        fragment.show(activity.getSupportFragmentManager(), "t");
        // Phone.dialog idles the main looper so the show completes, then returns the latest
        // dialog.
        return (AlertDialog) Phone.dialog();
    }

    private static View custom(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    @Test
    public void plainTextsAndListItemsGiveTheItemAndItsIndex() {
        Bundle bundle = new Bundle();
        bundle.putString(CommonDialogFragment.FIELD_TITLE, "Choose");
        bundle.putString(CommonDialogFragment.FIELD_MESSAGE, "one of these");
        bundle.putStringArray(CommonDialogFragment.FIELD_LIST_ITEMS, new String[]{"first", "second"});
        bundle.putString(CommonDialogFragment.FIELD_LABEL_NEUTRAL, "Later");
        AlertDialog dialog = show(bundle);
        // The two list rows are cut out with a dotall regex, so only the title, message, custom
        // view and neutral button label are compared, in that order.
        assertEquals("Choose\none of these\ncustom view of t\nLater\n", Phone.texts(dialog).replaceAll("(?s)first\nsecond\n", ""));

        ListView list = dialog.getListView();
        // getView builds the row for position 1 to pass as the clicked view, with both position
        // and id set to 1. The item listener must receive the text "second" with index 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Idling lets the dismissal that follows the click run, so the dismissed event is recorded
        // before the comparison.
        Phone.dialog();
        assertEquals(List.of("t shown", "t item second 1", "t dismissed"), events);
    }

    @Test
    public void styledTextsResourceItemsLayoutsAndButtons() {
        Bundle bundle = new Bundle();
        // Ints are read as string resources here: the title, the second message, the list items
        // given as an int array of ids, and the positive label.
        bundle.putInt(CommonDialogFragment.FIELD_TITLE, R.string.note);
        bundle.putInt(CommonDialogFragment.FIELD_TITLE_COLOR, 0xFFFFD700);
        bundle.putInt(CommonDialogFragment.FIELD_TITLE_SIZE, 20);
        bundle.putString(CommonDialogFragment.FIELD_MESSAGE, "m1");
        bundle.putInt(CommonDialogFragment.FIELD_MESSAGE_SIZE, 14);
        bundle.putInt(CommonDialogFragment.FIELD_MESSAGE2, R.string.error);
        bundle.putInt(CommonDialogFragment.FIELD_MESSAGE2_COLOR, 0xFFFF8C00);
        bundle.putString(CommonDialogFragment.FIELD_MESSAGE3, "m3");
        bundle.putInt(CommonDialogFragment.FIELD_MESSAGE3_COLOR, 0xFFFFFFFF);
        bundle.putIntArray(CommonDialogFragment.FIELD_LIST_ITEMS, new int[]{R.string.refresh, R.string.note});
        bundle.putInt(CommonDialogFragment.FIELD_LAYOUT, R.layout.package_list_item);
        bundle.putInt(CommonDialogFragment.FIELD_LABEL_POSITIVE, android.R.string.ok);
        bundle.putString(CommonDialogFragment.FIELD_LABEL_NEGATIVE, "No");
        AlertDialog dialog = show(bundle);
        // Expected window order: the title, the two list items, the three messages, then the
        // custom view. The buttons come later, which is why only the start of the text is checked.
        assertTrue(Phone.texts(dialog).startsWith("Note\nRefresh\nNote\nm1\nError\nm3\ncustom view of t\n"));

        // R.string.note resolves to "Note". findText returns the first match in depth-first order.
        TextView title = findText(dialog.getWindow().getDecorView(), "Note");
        assertEquals(0xFFFFD700, title.getCurrentTextColor());
        // The title size of 20 is expected in pixels as 20 times the display density. The message
        // size of 14 follows the same rule.
        assertEquals(20 * title.getResources().getDisplayMetrics().density, title.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(0xFFFF8C00, findText(dialog.getWindow().getDecorView(), "Error").getCurrentTextColor());
        assertEquals(14 * title.getResources().getDisplayMetrics().density, findText(dialog.getWindow().getDecorView(), "m1").getTextSize(), 0.01);
        // FIELD_LAYOUT inflates that layout into the dialog, so a view with id package_list_item
        // must exist in it.
        assertTrue(dialog.findViewById(R.id.package_list_item) != null);

        // The negative button reports DialogInterface.BUTTON_NEGATIVE to the button listener
        // before the dismiss event.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.dialog();
        assertEquals(List.of("t shown", "t button " + DialogInterface.BUTTON_NEGATIVE, "t dismissed"), events);
    }

    /**
     * Depth-first search of the view tree. It returns the first TextView whose text equals the
     * string exactly, hidden views included, or null if there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
