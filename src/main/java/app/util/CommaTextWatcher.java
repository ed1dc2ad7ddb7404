/*
 * Reformats an EditText's content as a comma-grouped number on every change and keeps the parsed
 * integer for getCurrentValue. The EditText is held through a WeakReference, so the watcher itself
 * does not keep the view reachable.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public abstract class CommaTextWatcher implements TextWatcher {
    WeakReference<EditText> editTextRef;
    int number;
    boolean updating;

    public CommaTextWatcher( EditText editText ) {
        editTextRef = new WeakReference<EditText>( editText );
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {        }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {     }

    @Override
    public void afterTextChanged(Editable s) {
        //바꿔넣기를 하다보면 함수가 재귀적으로 호출 될 수 있으므로 updating 플래그를 두어서 두번 리프레쉬 하지 않게함
        if( updating ) return;
        updating = true;
        number = TextUtil.getStringCommaNumber( s.toString(), 0 );
        String commaString = TextUtil.getCommaNumber( number );

        // The reference is used without a null check, so the view must still exist while its text
        // is changing.
        EditText edit = editTextRef.get();
        // Replacing the text moves the cursor, which is why the selection is reset right after.
        edit.setText( commaString );
        //에딧의 커서위치를 맨 뒤로 옮긴다
        edit.setSelection( commaString.length(), commaString.length() );

        // Cleared so the next user edit is formatted again.
        updating = false;
    }

    public int getCurrentValue(){
        return number;
    }
}
