/*
 * Shows the reminder list parsed from the incoming "clock" extra and lets the user add, edit and
 * remove rows before returning the whole list. The clocks list is the one shared state:
 * parseClocks fills it once in onCreate, ClockAdapter draws it, and formatClocks writes it back on
 * save. Add and edit both go through startEditClock, and the EditClock result comes back through
 * onActivityResult, keyed by request code. The add type and the edited row are kept in fields
 * between the launch and the result. Back finishes without setResult, so the caller gets no data.
 */
package com.yw.bbt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.bbt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the alarm ("type" 1) or medicine ("type" 2) reminders of the "clock" extra. Rows are
 * added, edited through EditClock and removed here; save returns them as "data" in the same
 * format: entries joined by ',', each "HH:mm-type" (0 single, 1 daily) or "HH:mm-2-mask" for
 * the custom type.
 */
public class Clock extends Activity {
    /**
     * The request codes tell onActivityResult whether a result appends a new row or overwrites the
     * row at editIndex.
     */
    private static final int REQUEST_ADD = 0;
    private static final int REQUEST_EDIT = 1;
    /**
     * Only entries of this type carry the third field, so parse, format, edit and startEditClock
     * all test it before reading or writing the week mask.
     */
    private static final String CUSTOM_TYPE = "2";

    /** Each entry is {time "HH:mm", type "0"/"1"/"2", week mask, null unless custom}. */
    private List<String[]> clocks;
    private ClockAdapter adapter;
    /**
     * Set in the add dialog and read when the REQUEST_ADD result arrives, so it must still hold
     * the type chosen just before EditClock opened.
     */
    private String addType;
    /**
     * Set on tap and read when the REQUEST_EDIT result arrives; the result is written into the row
     * at this index.
     */
    private int editIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clock);

        TextView titleView = findViewById(R.id.textView_Title);
        // The type extra defaults to 1, so a missing extra gives the alarm title; only 2 selects
        // the medicine title.
        if (getIntent().getIntExtra("type", 1) == 2) {
            titleView.setText(R.string.medicine_remind);
        } else {
            titleView.setText(R.string.clock_remind);
        }

        // Parsing always returns a mutable list, empty for a null extra, so the adapter, add and
        // remove can work on it without null checks.
        clocks = parseClocks(getIntent().getStringExtra("clock"));

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        ListView listView = findViewById(R.id.listView);
        adapter = new ClockAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored now because the edited values only arrive later, in
                // onActivityResult.
                editIndex = position;
                String[] clock = clocks.get(position);
                // The arguments are type, time and mask, taken from the row's fields in that
                // order; non-custom rows have a null mask, so no "str" extra is sent.
                startEditClock(clock[1], clock[0], clock[2], REQUEST_EDIT);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                new AlertDialog.Builder(Clock.this)
                        .setMessage(R.string.remove_clock)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes by the position captured at the long press, then
                                        // notifies the adapter so the ListView redraws from the
                                        // shortened list.
                                        clocks.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning true consumes the long press, so the ordinary item click does not also
                // open the editor.
                return true;
            }
        });

        findViewById(R.id.button_add).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddDialog();
                    }
                });

        findViewById(R.id.button_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Always returns the full current list; after every row is removed the
                        // result is an empty string.
                        intent.putExtra("data", formatClocks(clocks));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /** The item index is the type: 0 single, 1 daily, 2 custom. */
    private void showAddDialog() {
        // The array order must match the type codes, because the tapped index becomes the type.
        String[] types = {getString(R.string.single_clock), getString(R.string.daily_clock),
                getString(R.string.customer)};
        new AlertDialog.Builder(this)
                .setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, tapping the third item (which = 2) gives type "2" and opens
                        // the editor at "08:00" with the all-off mask "0000000"; the other two
                        // items send no mask.
                        addType = String.valueOf(which);
                        startEditClock(addType, "08:00",
                                CUSTOM_TYPE.equals(addType) ? "0000000" : null, REQUEST_ADD);
                    }
                })
                .show();
    }

    private void startEditClock(String type, String time, String weekMask, int requestCode) {
        Intent intent = new Intent(this, EditClock.class);
        intent.putExtra("type", type);
        intent.putExtra("time", time);
        // "str" is sent only when a mask exists, so EditClock receives it only for custom rows.
        if (weekMask != null) {
            intent.putExtra("str", weekMask);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling or backing out of EditClock leaves the list and the adapter untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String time = data.getStringExtra("time");
        String weekMask = data.getStringExtra("str");
        if (requestCode == REQUEST_ADD) {
            // The new row keeps whatever "str" came back, possibly null for single or daily rows;
            // formatClocks ignores that field for those types.
            clocks.add(new String[]{time, addType, weekMask});
        } else if (requestCode == REQUEST_EDIT) {
            String[] clock = clocks.get(editIndex);
            clock[0] = time;
            // An edited row keeps its type, so only a custom row takes the returned mask and other
            // rows keep null.
            if (CUSTOM_TYPE.equals(clock[1])) {
                clock[2] = weekMask;
            }
        }
        // Needed after both branches because the adapter reads clocks directly and would otherwise
        // show stale rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * "08:00-0,07:30-2-0111110" gives {"08:00", "0", null} and {"07:30", "2", "0111110"}. A null
     * or empty string gives an empty list; pieces without a type are skipped.
     */
    private static List<String[]> parseClocks(String data) {
        List<String[]> list = new ArrayList<String[]>();
        if (TextUtils.isEmpty(data)) {
            return list;
        }
        // For example "08:00-0,x" gives one row, because "x" splits into a single part and is
        // skipped.
        for (String entry : data.split(",")) {
            String[] parts = entry.split("-");
            if (parts.length < 2) {
                continue;
            }
            String weekMask = null;
            if (CUSTOM_TYPE.equals(parts[1])) {
                // A custom entry without a mask gets all days off, so typeLabel and formatClocks
                // always have a string to work with.
                weekMask = parts.length > 2 ? parts[2] : "0000000";
            }
            // Parts past the third are dropped, and type codes other than 0, 1 and 2 are kept as
            // they are.
            list.add(new String[]{parts[0], parts[1], weekMask});
        }
        return list;
    }

    /** The reverse of parseClocks. */
    private static String formatClocks(List<String[]> list) {
        StringBuilder s = new StringBuilder();
        for (String[] clock : list) {
            // A comma goes only between entries, so an empty list formats to "".
            if (s.length() > 0) {
                s.append(',');
            }
            // For example {"07:30", "2", "0111110"} gives "07:30-2-0111110" and {"08:00", "1",
            // null} gives "08:00-1".
            s.append(clock[0]).append('-').append(clock[1]);
            if (CUSTOM_TYPE.equals(clock[1])) {
                s.append('-').append(clock[2]);
            }
        }
        return s.toString();
    }

    /** The custom label lists the checked days, Sunday first, e.g. "Mon Wed". */
    private String typeLabel(String[] clock) {
        // Any type other than "0" or "1" falls through to the day list, whether or not it is the
        // custom type.
        if ("0".equals(clock[1])) {
            return getString(R.string.single_clock);
        } else if ("1".equals(clock[1])) {
            return getString(R.string.daily_clock);
        }
        int[] dayNames = {R.string.sun, R.string.mon, R.string.tue, R.string.wed,
                R.string.thu, R.string.fri, R.string.sat};
        StringBuilder s = new StringBuilder();
        // Stops at the shorter of the seven days and the mask, and a null mask lists no days.
        for (int i = 0; i < dayNames.length && clock[2] != null && i < clock[2].length(); i++) {
            if (clock[2].charAt(i) == '1') {
                if (s.length() > 0) {
                    s.append(' ');
                }
                s.append(getString(dayNames[i]));
            }
        }
        // For example "0111110" gives the Monday to Friday names, while "0000000" gives no day and
        // so falls back to the custom label.
        return s.length() > 0 ? s.toString() : getString(R.string.customer);
    }

    /**
     * Reads the outer clocks list directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class ClockAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clocks.size();
        }

        @Override
        public Object getItem(int position) {
            return clocks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when a row above is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused, and both texts are reset on every call, so no stale values
            // remain.
            if (row == null) {
                row = LayoutInflater.from(Clock.this).inflate(
                        android.R.layout.simple_list_item_2, parent, false);
            }
            String[] clock = clocks.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(clock[0]);
            ((TextView) row.findViewById(android.R.id.text2)).setText(typeLabel(clock));
            return row;
        }
    }
}
