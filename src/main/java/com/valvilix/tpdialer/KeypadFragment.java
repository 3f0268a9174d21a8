/*
 * Keypad tab: each key appends its label to the digits field, delete drops the last character, and
 * the call button passes non-empty text to DialerUtils.placeCall. The initial number arrives
 * through the "number" argument that newInstance sets and onCreateView reads.
 */
package com.valvilix.tpdialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The keypad tab: digit keys, delete, and a call button that places a call to the digits shown.
 */
public class KeypadFragment extends Fragment implements View.OnClickListener {
    /**
     * The order does not matter, because onClick appends the label shown on the key rather than a
     * value tied to the position.
     */
    private static final int[] keyIds = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};
    EditText digitsField;

    /**
     * onCreateView reads getArguments(), so the fragment must be created here and not with the
     * bare constructor.
     */
    public static KeypadFragment newInstance(String number) {
        KeypadFragment f = new KeypadFragment();
        Bundle args = new Bundle();
        args.putString("number", number);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the status is not refreshed.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The registration status shows on the keypad, as on the call log.
        MainActivity.showRegistrationStatus();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_keypad, container, false);
        digitsField = (EditText) rootView.findViewById(R.id.digits);
        digitsField.setText(getArguments().getString("number"));
        for (int id : keyIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        rootView.findViewById(R.id.deleteButton).setOnClickListener(this);
        rootView.findViewById(R.id.dial_button).setOnClickListener(this);
        return rootView;
    }

    /**
     * digitsField is set only in onCreateView, so this must not be called before the view exists.
     */
    public void setNumber(String number) {
        digitsField.setText(number);
    }

    @Override
    public void onClick(View v) {
        // Read once per click, so every branch works on the text as it stood before the click.
        String number = digitsField.getText().toString();
        if (v.getId() == R.id.deleteButton) {
            // "555" becomes "55". An empty field is left alone.
            if (number.length() > 0)
                digitsField.setText(number.substring(0, number.length() - 1));
        } else if (v.getId() == R.id.dial_button) {
            // Nothing is placed for an empty field.
            if (number.length() > 0)
                DialerUtils.placeCall(number, getActivity());
        } else {
            // Any registered view that is not delete or call is treated as a digit key and must
            // hold a dialpad_key_number label.
            digitsField.append(((TextView) v.findViewById(R.id.dialpad_key_number)).getText());
        }
    }
}
