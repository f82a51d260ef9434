/*
 * Shows a dialog with start and end date fields, both prefilled with totalDay; tapping either
 * field opens a date picker that writes the chosen date into that field. The confirm button closes
 * the dialog and passes both fields' current text to method, start first. A field the user never
 * changed is passed as totalDay unchanged.
 */
package valraro.cyg.client.ui.GroupBuy.Dialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import valraro.cyg.client.R

class ChooseTimeDialog {

    /**
     * Read but never updated, so every picker opens on the date this instance was created, not on
     * the date already shown in the field.
     */
    var calendar = Calendar.getInstance(Locale.CHINA)

    /**
     * totalDay is displayed as-is and never parsed, so it need not follow the picker's
     * year-month-day format.
     */
    fun showDialog(context: Context,  totalDay: String, method: (dayOne: String, dayTwo: String) -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.CustomDialogStyle).show()
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_choose_time_layout, null, false)
        dialog.setContentView(view)
        dialog.show()
        val dialogStartTimeView = dialog.findViewById<View>(R.id.dialog_start_time_view)
        val dialogStartTimeTv = dialog.findViewById<TextView>(R.id.dialog_start_time_tv)
        dialogStartTimeTv.text = totalDay
        // A new DatePickerDialog is built on each tap; closing it without choosing a date leaves
        // the field's text as it was.
        dialogStartTimeView.setOnClickListener {
            DatePickerDialog(
                context,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        view: DatePicker,
                        year: Int,
                        month: Int,
                        dayOfMonth: Int
                    ) {

                        // DatePicker months are zero-based, hence +1, zero-padded as the first
                        // load's date: month 2, day 5 gives "<year>-03-05".
                        dialogStartTimeTv.text = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth)
                    }

                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        val dialogEndTimeView = dialog.findViewById<View>(R.id.dialog_end_time_view)
        val dialogEndTimeTv = dialog.findViewById<TextView>(R.id.dialog_end_time_tv)
        dialogEndTimeTv.text = totalDay
        dialogEndTimeView.setOnClickListener {
            DatePickerDialog(
                context,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        view: DatePicker,
                        year: Int,
                        month: Int,
                        dayOfMonth: Int
                    ) {

                        // Same format as the start field, so both picked values reach method in
                        // one shape.
                        dialogEndTimeTv.text = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth)
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        val dialogEndTimeBtn = dialog.findViewById<Button>(R.id.dialog_end_time_btn)
        dialogEndTimeBtn.setOnClickListener {
            // The TextViews keep their text after dismissal, so reading them on the next line
            // still yields the picked values.
            dialog.dismiss()
            method(dialogStartTimeTv.text.toString(),dialogEndTimeTv.text.toString())
        }
    }


}
