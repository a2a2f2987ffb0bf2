/*
 * Alert dialog with a label, an OK button and one seek bar whose positions 0..values.length-1
 * index into values. Moves of the bar go to a PxSeekBarListener built on this dialog; the
 * seekListener argument is only kept in a field.
 */
package com.gardenor.textviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialog extends AlertDialog {
    SeekBar.OnSeekBarChangeListener seekListener;
    private SeekBar seekBar;

    TextView label;
    int[] values;

    public SeekBarDialog(Context context, String title,
            SeekBar.OnSeekBarChangeListener seekListener,
            DialogInterface.OnClickListener okListener, int[] values) {
        super(context);

        setTitle(title);

        // A null okListener is replaced by a DismissClickListener.
        if (okListener == null) {
            okListener = new DismissClickListener();
        }

        setButton(DialogInterface.BUTTON_POSITIVE,
                context.getText(android.R.string.ok), okListener);

        this.seekListener = seekListener;
        this.values = values;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.seekbar_item, null);
        this.setView(v);

        label = (TextView) v.findViewById(android.R.id.text1);
        seekBar = (SeekBar) v.findViewById(android.R.id.progress);
        // One step per entry of values; an empty array gives a maximum of -1.
        seekBar.setMax(values.length - 1);
        seekBar.setOnSeekBarChangeListener(new PxSeekBarListener(this));
    }

    /**
     * index is a position in values; the seek bar keeps its progress within 0..max.
     */
    public void setProgress(int index) {
        seekBar.setProgress(index);
    }

}
