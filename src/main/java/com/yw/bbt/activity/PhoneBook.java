/*
 * Builds ten rows of name and number fields in code and fills them in order from the "dhb" extra.
 * The two EditText arrays are the only state: entry i of the extra goes to row i, and save reads
 * the same arrays back by index. Back finishes without a result.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yw.bbt.R;

/**
 * Ten name and number rows, filled in order from the "dhb" extra ("name:number" entries joined by
 * ','). Save returns the rows as "dhbs" in the same format, leaving out rows with neither a name
 * nor a number.
 */
public class PhoneBook extends Activity {
    /**
     * A fixed row count, so extra entries beyond ten are never shown, and saving does not include
     * them.
     */
    private static final int ROW_COUNT = 10;

    private EditText[] nameEdits = new EditText[ROW_COUNT];
    private EditText[] numberEdits = new EditText[ROW_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phonebook);

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        LinearLayout rowsLayout = findViewById(R.id.linearLayout_rows);
        // A width of 0 with weight 1 splits each row evenly between name and number. One params
        // object is shared by every view because it is never changed.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // All rows are built before the extra is read, so every index filled below already exists.
        for (int i = 0; i < ROW_COUNT; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            nameEdits[i] = new EditText(this);
            nameEdits[i].setHint(R.string.name);
            nameEdits[i].setSingleLine(true);
            row.addView(nameEdits[i], params);
            numberEdits[i] = new EditText(this);
            numberEdits[i].setHint(R.string.phoneNumber);
            // The phone input type sets the keyboard only and does not stop other characters.
            numberEdits[i].setInputType(InputType.TYPE_CLASS_PHONE);
            row.addView(numberEdits[i], params);
            rowsLayout.addView(row);
        }

        String phoneBook = getIntent().getStringExtra("dhb");
        if (!TextUtils.isEmpty(phoneBook)) {
            String[] entries = phoneBook.split(",");
            // For example "A:123,B" fills row 0 with A and 123 and row 1 with the name B and an
            // empty number.
            for (int i = 0; i < entries.length && i < ROW_COUNT; i++) {
                // The name ends at the first ':'. An entry without one is all name.
                int colon = entries[i].indexOf(':');
                if (colon < 0) {
                    nameEdits[i].setText(entries[i]);
                } else {
                    // Only the first ':' splits, so "A:1:2" gives the name "A" and the number
                    // "1:2".
                    nameEdits[i].setText(entries[i].substring(0, colon));
                    numberEdits[i].setText(entries[i].substring(colon + 1));
                }
            }
        }

        findViewById(R.id.button_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < ROW_COUNT; i++) {
                            // Values are trimmed, so a row holding only spaces counts as empty.
                            String name = nameEdits[i].getText().toString().trim();
                            String number = numberEdits[i].getText().toString().trim();
                            // A row is kept if either field has text; a name alone gives "B:" and
                            // a number alone gives ":123".
                            if (name.length() == 0 && number.length() == 0) {
                                continue;
                            }
                            if (s.length() > 0) {
                                s.append(',');
                            }
                            s.append(name).append(':').append(number);
                        }
                        Intent intent = new Intent();
                        // If every row is empty, the result is an empty string.
                        intent.putExtra("dhbs", s.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }
}
