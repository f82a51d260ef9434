/*
 * Shows a full-width dialog pinned to the screen bottom that lists the given banks; tapping a row
 * passes that entry's bank_name to onClick, then closes the dialog. Each call builds a fresh
 * dialog and adapter, and the class keeps no state.
 */
package valraro.cyg.client.ui.GroupBuy.Dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import valraro.cyg.client.R
import valraro.cyg.client.ui.GroupBuy.Bean.BankNameBean
import valraro.cyg.client.ui.GroupBuy.adapter.ChooseBankAdapter

class ChooseBankDialog() {

    fun showDialog(context: Context, list: ArrayList<BankNameBean>, onClick: (String) -> Unit) {
        // The dialog is shown at once; its content is then replaced by the inflated layout below.
        val dialog = AlertDialog.Builder(context, R.style.CustomDialogStyle).show()

        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_choose_bank_layout, null, false)
        dialog.setContentView(view)
        val window = dialog.window
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        // 600 is raw pixels, not dp, so the on-screen height varies with screen density.
        layoutParams.height = 600
        window.attributes = layoutParams
        dialog.show()
        val rv = dialog.findViewById<RecyclerView>(R.id.dialog_bank_rv)
        val adapter = ChooseBankAdapter(list)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
            onClick(list[position].bank_name)
            dialog.dismiss()
        }


    }
}
