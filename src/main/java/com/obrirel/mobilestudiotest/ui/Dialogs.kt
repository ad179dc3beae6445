/*
 * The app's stock dialogs, all plain AlertDialogs shown through Glass: a builder in the dialog
 * theme, a yes/cancel confirmation, a one-line text prompt, a filterable class picker, and the
 * Properties panel's value editor. editValue picks the editor from the property's PropType code:
 * choices (enum items, true/false, BrickColors) open a list; text, numbers, vectors, UDims,
 * colours, ranges, sequences and Content open a text field that takes the same form the panel
 * displays; a CFrame gets a position field and an orientation field in degrees; anything else,
 * references included, is shown read-only. Input that does not parse leaves the value alone and
 * says so in a toast.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.fmtNum

import kotlin.math.roundToInt

/** Stock dialogs; callers that build their own pass [themed]'s builder to Glass.show. */
object Dialogs {
    private const val RAD2DEG = (180.0 / Math.PI).toFloat()

    /** Types edited in one text field. */
    private val TEXT_TYPES = setOf(PropType.STRING, PropType.INT, PropType.INT64, PropType.FLOAT, PropType.DOUBLE,
        PropType.VECTOR2, PropType.VECTOR3, PropType.UDIM, PropType.UDIM2, PropType.COLOR3, PropType.COLOR3U8,
        PropType.NUMBERRANGE, PropType.NUMBERSEQ, PropType.COLORSEQ, PropType.CONTENT, PropType.ENUM)

    /** A builder in the dark dialog theme, which suits the dark glass that Glass.show lays under it. */
    fun themed(ctx: Context): AlertDialog.Builder = AlertDialog.Builder(ctx, android.R.style.Theme_Material_Dialog_Alert)

    /** Asks [message] with [okLabel] and Cancel; [onOk] runs only on [okLabel]. */
    fun confirm(ctx: Context, title: String, message: String, okLabel: String, onOk: () -> Unit) {
        Glass.show(themed(ctx).setTitle(title).setMessage(message)
            .setPositiveButton(okLabel) { _, _ -> onOk() }
            .setNegativeButton("Cancel", null))
    }

    /** A one-line text prompt starting at [initial]; OK hands the text to [onOk] as typed. */
    fun prompt(ctx: Context, title: String, initial: String, onOk: (String) -> Unit) {
        val field = Ui.input(ctx, initial).apply { selectAll() }
        Glass.show(themed(ctx).setTitle(title).setView(column(ctx, field))
            .setPositiveButton("OK") { _, _ -> onOk(field.text.toString()) }
            .setNegativeButton("Cancel", null))
    }

    /** Picks one of ClassDb.insertable, with a filter field; [onPick] gets the class name. */
    fun pickClass(ctx: Context, title: String, onPick: (String) -> Unit) {
        val classes = ClassDb.insertable
        pick(ctx, title, classes, { Icons.instance(ctx, classes[it]) }) { onPick(classes[it]) }
    }

    /**
     * Edits [value], a property of kind [type] (a PropType code) titled [title]; [enumType] names
     * the Enums table of an ENUM property, when known. [onOk] gets the new value, of the class the
     * property holds; it is not called on Cancel or on input that does not parse.
     */
    fun editValue(ctx: Context, title: String, value: Any?, type: Int, enumType: String?, onOk: (Any?) -> Unit) {
        val items = enumType?.let { Enums.types[it] }?.entries?.toList()
        when {
            type == PropType.ENUM && items != null ->
                pick(ctx, title, items.map { it.key }, null, items.indexOfFirst { it.value == (value as? EnumValue)?.value }) {
                    onOk(EnumValue(items[it].value))
                }
            type == PropType.BOOL -> pick(ctx, title, listOf("true", "false"), null, if (value == true) 0 else 1) { onOk(it == 0) }
            type == PropType.BRICKCOLOR -> {
                val all = BrickColors.all
                pick(ctx, title, all.map { BrickColors.name(it) }, { swatch(ctx, BrickColors.color(all[it]).toArgb()) },
                    (value as? BrickColorV)?.let { all.indexOf(it.number) } ?: -1) { onOk(BrickColorV(all[it])) }
            }
            type == PropType.CFRAME && value is CFrame -> {
                val pos = Ui.input(ctx, value.position.toString())
                val rot = Ui.input(ctx, (value.toOrientation() * RAD2DEG).toString())
                val box = column(ctx, label(ctx, "Position"), pos, label(ctx, "Orientation (degrees)"), rot)
                fields(ctx, title, box, onOk) {
                    val e = vector(rot.text.toString()) * (1f / RAD2DEG)
                    CFrame.fromOrientation(e.x, e.y, e.z).withPosition(vector(pos.text.toString()))
                }
            }
            type in TEXT_TYPES -> {
                val f = Ui.input(ctx, initialText(value))
                if (type == PropType.STRING) { f.isSingleLine = false; f.maxLines = 6 }
                if (type in setOf(PropType.INT, PropType.INT64, PropType.FLOAT, PropType.DOUBLE, PropType.ENUM))
                    f.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                val box = column(ctx, f)
                // Colours also get the BrickColor palette to choose from; a tap fills the field.
                if (type == PropType.COLOR3 || type == PropType.COLOR3U8) {
                    val palette = FlowLayout(ctx).apply { setPadding(0, Ui.dp(ctx, 8f), 0, 0) }
                    for (n in BrickColors.all) {
                        val c = BrickColors.color(n)
                        palette.addView(View(ctx).apply {
                            background = swatch(ctx, c.toArgb()); contentDescription = BrickColors.name(n)
                            setOnClickListener { f.setText(c.toString()) }
                        }, ViewGroup.LayoutParams(Ui.dp(ctx, 24f), Ui.dp(ctx, 24f)))
                    }
                    box.addView(ScrollView(ctx).apply { addView(palette) }, Ui.lp(-1, Ui.dp(ctx, 150f)))
                }
                fields(ctx, title, box, onOk) { parse(type, f.text.toString()) }
            }
            else -> Glass.show(themed(ctx).setTitle(title)
                .setMessage(when (value) { null -> "nil"; is Instance -> value.name; else -> value.toString() })
                .setPositiveButton("OK", null))
        }
    }

    /**
     * Parses [s], typed in the form the Properties panel shows, into a value of kind [type].
     * Throws on text that does not fit.
     */
    private fun parse(type: Int, s: String): Any = when (type) {
        PropType.STRING -> s
        PropType.INT -> s.trim().toInt()
        PropType.INT64 -> s.trim().toLong()
        PropType.FLOAT -> s.trim().toFloat()
        PropType.DOUBLE -> s.trim().toDouble()
        PropType.ENUM -> EnumValue(s.trim().toInt())
        PropType.VECTOR3 -> vector(s)
        PropType.VECTOR2 -> nums(s, 2).let { Vector2(it[0], it[1]) }
        PropType.UDIM -> nums(s, 2).let { UDim(it[0], it[1].roundToInt()) }
        PropType.UDIM2 -> nums(s, 4).let { UDim2(it[0], it[1].roundToInt(), it[2], it[3].roundToInt()) }
        // "#RRGGBB" or "r, g, b" in 0..255, the form the panel shows.
        PropType.COLOR3, PropType.COLOR3U8 -> Color3.fromHex(s) ?: rgb(nums(s, 3), 0)
        // "min max", or one number for both ends.
        PropType.NUMBERRANGE -> nums(s).let { require(it.size in 1..2); NumberRange(it[0], it.last()) }
        // "time value envelope" for each key.
        PropType.NUMBERSEQ -> nums(s).let { n ->
            require(n.size >= 6 && n.size % 3 == 0)
            NumberSequence(n.chunked(3).map { NumberKey(it[0], it[1], it[2]) })
        }
        // "time (r, g, b)" for each key.
        PropType.COLORSEQ -> nums(s).let { n ->
            require(n.size >= 8 && n.size % 4 == 0)
            ColorSequence(n.chunked(4).map { ColorKey(it[0], rgb(it, 1), 0f) })
        }
        PropType.CONTENT -> if (s.isBlank()) ContentValue(0) else ContentValue(1, s.trim())
        else -> throw IllegalArgumentException("type $type")
    }

    /** Every number in [s]; with [count] given there must be exactly that many. */
    private fun nums(s: String, count: Int = -1): List<Float> =
        s.split(Regex("[^0-9eE+.-]+")).filter { it.isNotEmpty() }.map { it.toFloat() }
            .also { require(count < 0 || it.size == count) }

    private fun vector(s: String) = nums(s, 3).let { Vector3(it[0], it[1], it[2]) }

    private fun rgb(n: List<Float>, at: Int) = Color3.fromRGB(n[at].roundToInt(), n[at + 1].roundToInt(), n[at + 2].roundToInt())

    /** The value as the text field starts it: numbers as the panel prints them, the rest by toString. */
    private fun initialText(v: Any?): String = when (v) {
        null -> ""
        is Float -> fmtNum(v); is Double -> fmtNum(v)
        is EnumValue -> v.value.toString()
        else -> v.toString()
    }

    /** Shows [box] with OK and Cancel; OK hands [read]'s value to [onOk], or a toast when it throws. */
    private fun fields(ctx: Context, title: String, box: View, onOk: (Any?) -> Unit, read: () -> Any) {
        Glass.show(themed(ctx).setTitle(title).setView(box)
            .setPositiveButton("OK") { _, _ ->
                val v = try { read() } catch (e: RuntimeException) {
                    Toast.makeText(ctx, "That value can't be read", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                onOk(v)
            }
            .setNegativeButton("Cancel", null))
    }

    /**
     * A list of [labels] to pick one from; [onPick] gets its index in [labels]. Short plain lists are
     * single-choice lists with [checked] marked; long ones, or ones with an [icon] per index, get a
     * filter field above the list.
     */
    fun pick(ctx: Context, title: String, labels: List<String>, icon: ((Int) -> Drawable)?,
             checked: Int = -1, onPick: (Int) -> Unit) {
        if (icon == null && labels.size <= 12) {
            Glass.show(themed(ctx).setTitle(title)
                .setSingleChoiceItems(labels.toTypedArray(), checked) { d, i -> d.dismiss(); onPick(i) }
                .setNegativeButton("Cancel", null))
            return
        }
        var shown = labels.indices.toList()
        val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = labels[shown[position]]
            override fun getItemId(position: Int) = shown[position].toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView as? LinearLayout ?: LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL; minimumHeight = Ui.dp(ctx, 36f)
                    setPadding(Ui.dp(ctx, 4f), Ui.dp(ctx, 4f), Ui.dp(ctx, 4f), Ui.dp(ctx, 4f))
                    addView(ImageView(ctx), Ui.lp(Ui.dp(ctx, 18f), Ui.dp(ctx, 18f)).apply { rightMargin = Ui.dp(ctx, 10f) })
                    addView(Ui.text(ctx, "", 14f, Color.WHITE))
                }
                (row.getChildAt(0) as ImageView).apply {
                    visibility = if (icon == null) View.GONE else View.VISIBLE
                    setImageDrawable(icon?.invoke(shown[position]))
                }
                (row.getChildAt(1) as TextView).text = labels[shown[position]]
                return row
            }
        }
        val list = ListView(ctx).apply { this.adapter = adapter; divider = null }
        val filter = Ui.input(ctx, "", "Filter")
        filter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s.toString().trim()
                shown = labels.indices.filter { labels[it].contains(q, true) }
                adapter.notifyDataSetChanged()
            }
        })
        val box = column(ctx, filter)
        box.addView(list, Ui.lp(-1, Ui.dp(ctx, 320f)))
        if (checked >= 0) list.setSelection(checked)
        val dlg = Glass.show(themed(ctx).setTitle(title).setView(box).setNegativeButton("Cancel", null))
        list.setOnItemClickListener { _, _, position, _ -> dlg.dismiss(); onPick(shown[position]) }
    }

    /** A dialog body: [views] stacked full width, with the dialog's side margins and [bottomDp] below. */
    internal fun column(ctx: Context, vararg views: View, bottomDp: Float = 0f) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 8f), Ui.dp(ctx, 20f), Ui.dp(ctx, bottomDp))
        for (v in views) addView(v, Ui.lp(-1, -2))
    }

    private fun label(ctx: Context, text: String) = Ui.text(ctx, text, 12f, Color.WHITE).apply {
        setPadding(0, Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 2f))
    }

    /** A colour chip with a grey edge. */
    private fun swatch(ctx: Context, argb: Int) = GradientDrawable().apply {
        setColor(argb); setStroke(Ui.dp(ctx, 1f), Color.GRAY); cornerRadius = Ui.dp(ctx, 3f).toFloat()
    }
}
