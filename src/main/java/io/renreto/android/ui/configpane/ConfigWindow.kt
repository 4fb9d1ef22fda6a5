/*
 * Builds a Compose form for editing a device's conversion settings: sample rate, three switches, a
 * high-pass filter with upper and lower bandwidths and an enable switch, and a DSP cutoff code
 * with an enable switch. ConfigurationWindow copies the fields of the passed Config into
 * remembered state and lets the controls edit that state. Either of its two buttons packs the
 * state into a new Config and hands it, in a coroutine, to confirmConfigUpdate, or calls
 * showDeviceNotConnected when currentFocusedDevice is null. The bandwidth and DSP pickers share
 * configDropdownList, which is driven by the (value, label) arrays at the end, and the window
 * keeps only the Int of a picked pair. The DSP coefficient is read from dspCodeNumbers at start
 * and parsed from the dspCodes labels after a pick, so both arrays must list the same numbers in
 * the same order.
 */
package io.renreto.android.ui.configpane

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renreto.common.core.service.Config
import io.renreto.common.core.service.currentFocusedDevice
import io.renreto.common.ui.BLUE
import io.renreto.common.ui.FONT_WHITE
import io.renreto.common.ui.stim.ConfigButtonLabels
import kotlinx.coroutines.launch

/**
 * The remember calls have no keys, so they read config only on first composition, and a different
 * config passed in later does not reset the fields. scaffoldState is only passed on to the two
 * confirm paths.
 */
@Composable
fun ConfigurationWindow(
  config: Config,
  scaffoldState: ScaffoldState
){

  // Scope tied to this composition, used only by confirm to run the suspend calls from click
  // handlers.
  val scope = rememberCoroutineScope()

  var sampleRate by remember { mutableStateOf(config.sr)}
  var switchU by remember { mutableStateOf(config.u)}
  var switchM by remember { mutableStateOf(config.m)}
  var switchD by remember { mutableStateOf(config.d)}
  var switchH by remember { mutableStateOf(config.h)}
  var highPassUpperBandwidth by remember { mutableStateOf(config.ub)}
  var highPassLowerBandwidth by remember { mutableStateOf(config.lb)}
  var switchDsp by remember { mutableStateOf(config.dsp)}
  var dspCode by remember { mutableStateOf(config.dspCf)}
  // config.dspCf is used directly as an index, so it must lie in 0..15. Position i holds code i,
  // so the index matches the code. The second values mix a Float and Doubles, which is why they
  // are typed Any and cast to Number here.
  var dspCoff by remember {
    mutableStateOf (
      (dspCodeNumbers[config.dspCf].second as Number).toDouble()
    )
  }

  // apply config to the focused device
  val confirm = {
    if (currentFocusedDevice != null) {
      // Arguments are positional: the lower bandwidth goes in before the upper one, the reverse of
      // the order they were read from config. Only the DSP code is passed, not the coefficient.
      val newConfig = Config(sampleRate,
                            switchU,
                            switchM,
                            switchD,
                            switchH,
                            highPassLowerBandwidth,
                            highPassUpperBandwidth,
                            switchDsp,
                            dspCode)
      // confirmConfigUpdate runs in the composition's coroutine scope, which is cancelled if this window
      // leaves the composition before it finishes.
      scope.launch {
        confirmConfigUpdate(newConfig, scaffoldState)
      }
    } else {
      // Notify no focused device
      scope.launch {
        showDeviceNotConnected(scaffoldState)
      }
    }
  }

  Box(contentAlignment = Alignment.TopCenter,
    modifier = Modifier
      .background(color = MaterialTheme.colors.background)
      .fillMaxHeight()
      .fillMaxWidth()
      .padding(12.dp, 0.dp, 12.dp, 0.dp)
  ) {
    // Fixed-width column, centred horizontally by the Box's TopCenter alignment.
    Column(
        modifier = Modifier.width(320.dp),
        Arrangement.Top,
        Alignment.Start) {
      // SpaceBetween puts the heading at the left and the convert button at the right. That button
      // runs the same confirm as the bottom button.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(0.dp, 0.dp, 0.dp, 12.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
      ) {
        configGroupLabel("Convert Parameters")
        Button(
          onClick = { confirm() },
          modifier = Modifier.height(48.dp),
          colors = ButtonDefaults.buttonColors(
            backgroundColor = BLUE
          ),
          content = ConfigButtonLabels.convertLabel
        )
      }

      // The shown text is always derived from sampleRate, so input the handler rejects never stays
      // on screen.
      TextField(
        modifier = Modifier.fillMaxWidth(),
        value = sampleRate.toString(),
        label = { sampleRateLabel() },
        trailingIcon = {
          sampleRateTrailing() },
        colors = TextFieldDefaults.textFieldColors(
          cursorColor = BLUE,
          focusedIndicatorColor = Color.White,
          focusedLabelColor = Color.White
        ),
        onValueChange = {
          if (it.isBlank()) {
            // Clearing the field stores 0, so it shows "0". Typing 5 after it gives "05", which
            // parses to 5 and shows as "5".
            sampleRate = 0
          } else if (it.toIntOrNull() != null) {
            // Text that does not parse as an Int, such as "48a" or a lone "-", is dropped, and the
            // field keeps the previous number.
            sampleRate = it.toInt()
          }
        }
      )

      // The checkboxes write straight to local state. Nothing reaches the device until confirm
      // runs.
      Row(
          modifier = Modifier.padding(0.dp, 8.dp, 0.dp, 8.dp),
          verticalAlignment = Alignment.CenterVertically)
      {

        configItemLabel("Update")
        Checkbox(
          checked = switchU,
          onCheckedChange = { switchU = it },
          colors = CheckboxDefaults.colors(
            checkedColor = BLUE
          ),
        )

        configItemLabel("Monitor")
        Checkbox(
          checked = switchM,
          onCheckedChange = { switchM = it },
          colors = CheckboxDefaults.colors(
            checkedColor = BLUE
          ),
        )

        configItemLabel("DC amplifier")
        Checkbox(
          checked = switchD,
          onCheckedChange = { switchD = it },
          colors = CheckboxDefaults.colors(
            checkedColor = BLUE
          ),
        )
      }

      Divider(Modifier.padding(0.dp, 0.dp, 0.dp, 12.dp))

      configGroupLabel("High-pass Filter")

      Column(
        modifier = Modifier.padding(24.dp, 0.dp, 0.dp, 0.dp),
        Arrangement.Top,
        Alignment.Start) {

        Row(modifier = Modifier.padding(0.dp, 8.dp, 0.dp, 8.dp),
            Arrangement.Start,
            Alignment.Top)
        {
          // The field shows the raw stored value, for example 20000 for the "20,000" entry. A pick
          // stores only the pair's Int.
          configDropdownList("Upper Bandwidth",
                            highPassUpperBandwidth.toString(),
                            upperBandwidth,
                            { highPassUpperBandwidth = it.first }
          )
        }

        Row(modifier = Modifier.padding(0.dp, 8.dp, 0.dp, 8.dp),
          Arrangement.Start,
          Alignment.Top)
        {
          // lowerBandwidth values are 100 times their label, so the text divides by 100. 7500
          // gives "75" by integer division, while 750 takes the float branch and gives "7.5", and
          // 50 gives "0.5". 100000 shows as "1000", without the label's comma.
          val lowerBandwidthString = if (highPassLowerBandwidth >= 1000) { (highPassLowerBandwidth / 100).toString() } else { (highPassLowerBandwidth / 100.0f).toString() }
          configDropdownList("Lower Bandwidth",
                            lowerBandwidthString,
                            lowerBandwidth,
                            { highPassLowerBandwidth = it.first }
          )
        }

        // fillMaxWidth with SpaceBetween pushes the checkbox to the right edge of the indented
        // column.
        Row(
          modifier = Modifier
            .padding(0.dp, 8.dp, 0.dp, 8.dp)
            .fillMaxWidth(),
          Arrangement.SpaceBetween,
          Alignment.CenterVertically
        ) {
          Text("High-pass Filter Enable", color = FONT_WHITE, fontSize = 12.sp)
          Checkbox(
            checked = switchH,
            onCheckedChange = { switchH = it },
            colors = CheckboxDefaults.colors(
              checkedColor = BLUE
            ),
          )
        }

      }

      Divider(modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 12.dp))

      configGroupLabel("DSP")

      Column(
        modifier = Modifier.padding(24.dp, 0.dp, 0.dp, 0.dp),
        Arrangement.Top,
        Alignment.Start) {

        Text("DSP Cutoff Frequency", modifier = Modifier.padding(0.dp, 8.dp,0.dp, 8.dp),
              color = FONT_WHITE, fontSize = 12.sp)
        // Kotlin fills in $dspCode before String.format sees the pattern, so %.3f is the only
        // format slot. For example, code 1 at a 20000 sample rate shows "1: 2206.000 Hz". unit is
        // empty because the text already ends in Hz. String.format uses the default locale, so the
        // decimal separator may be a comma.
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top) {
          // cutoff frequency = coefficient * sample rate
          configDropdownList(null,
                            String.format("$dspCode: %.3f Hz",
                            dspCoff * sampleRate.toDouble()),
                            dspCodes,
                            {
                              dspCode = it.first
                              if (it.first != 0) {
                                // Nonzero labels read "NN: coefficient", so dropping the first
                                // four characters ("01: ") leaves "0.1103". This relies on every
                                // such label keeping a two-digit code, a colon and a space.
                                dspCoff = it.second.substring(4).toDouble()
                              } else {
                                // Code 0's label is a word with no number, so its coefficient is
                                // set to zero and the cutoff reads 0.000 Hz.
                                dspCoff = 0.0
                              }
                            },
                            TextAlign.Left,
                            ""
          )
        }

        Row(
            modifier = Modifier
                .padding(0.dp, 8.dp, 0.dp, 8.dp)
                .fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
          Text("DSP Enable", color = FONT_WHITE, fontSize = 12.sp)
          Checkbox(
            checked = switchDsp,
            onCheckedChange = { switchDsp = it },
            colors = CheckboxDefaults.colors(
              checkedColor = BLUE
            ),
          )
        }
      }

      // Same confirm as the header button, so both send the current state.
      Button(
        onClick = { confirm() },
        modifier = Modifier
          .fillMaxWidth()
          .height(52.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = BLUE
        ),
        content = ConfigButtonLabels.confirmLabel
      )

    }
  }
}

@Composable
private fun sampleRateLabel() {
  Text("Sample Rate")
}

@Composable
private fun sampleRateTrailing() {
  Text("Hz")
}

/**
 * Section heading with 12dp above and below. It is also used beside the convert button in the
 * header row.
 */
@Composable
fun configGroupLabel(label: String) {
  Text(
      text = label,
      modifier = Modifier.padding(0.dp, 12.dp, 0.dp, 12.dp),
      fontSize = 14.sp,
      color = FONT_WHITE
  )
}

/**
 * Unpadded label, placed directly before the checkbox it names in the switch row.
 */
@Composable
fun configItemLabel(label: String) {
  Text(
      text = label,
      color = FONT_WHITE,
      fontSize = 14.sp,
  )
}

/**
 * Read-only field that opens a menu of (value, label) pairs when clicked. The unit is shown as the
 * field's trailing text.
 */
@Composable
fun configDropdownList(label: String? = null,
                       value : String,
                       items: Array<Pair<Int, String>>,
                       onSelected: (Pair<Int, String>) -> Unit,
                       textAlign: TextAlign = TextAlign.Right,
                       unit: String = "Hz") {
  // Open state is remembered per call site, so each picker opens on its own. It starts closed.
  val expanded = remember { mutableStateOf(false) }

  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The DSP picker passes null, so its row holds only the field.
    if (label != null) {
      Text(
        text = label,
        modifier = Modifier.padding(0.dp, 0.dp, 12.dp, 0.dp),
        color = FONT_WHITE,
        fontSize = 12.sp
      )
    }

    // The field and the menu share this Box, so the menu opens anchored to the field.
    Box(contentAlignment = Alignment.TopStart) {
      // The field is always disabled, so its disabledTextColor is the text colour actually seen.
      // It is set to white here.
      TextField(
        modifier = Modifier
          .fillMaxWidth()
          .height(56.dp)
          .clickable { expanded.value = true },
        value = value,
        readOnly = true,
        // A disabled field takes no tap itself, so the click reaches clickable and opens the menu.
        enabled = false,
        trailingIcon = {
          Text(unit)
        },
        singleLine = true,
        onValueChange = { },
        colors = TextFieldDefaults.textFieldColors(
          disabledTextColor = Color.White,
          cursorColor = BLUE,
          focusedIndicatorColor = Color.White,
          focusedLabelColor = Color.White
        )
      )
      // onDismissRequest does nothing, so tapping outside does not close the menu. It closes only
      // through ConfigDropdownSelectAction, which receives the expanded state.
      DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { },
      ) {
        // One menu item per pair, in array order. The click handler and ConfigDropdownItemText
        // both get the whole pair.
        items.forEach { item ->
          DropdownMenuItem(onClick = ConfigDropdownSelectAction(expanded, onSelected, item),
            modifier = Modifier.height(36.dp))
          {
            ConfigDropdownItemText(item, textAlign)
          }
        }
      }
    }
  }
}

/**
 * Each value equals its label without separators. The descending order is also the menu order.
 */
val upperBandwidth =
  arrayOf(
    Pair(20000, "20,000"),
    Pair(15000, "15,000"),
    Pair(10000, "10,000"),
    Pair(7500, "7,500"),
    Pair(5000, "5,000"),
    Pair(3000, "3,000"),
    Pair(2500, "2,500"),
    Pair(2000, "2,000"),
    Pair(1500, "1,500"),
    Pair(1000, "1,000"),
    Pair(750, "750"),
    Pair(500, "500"),
    Pair(300,"300"),
    Pair(250, "250"),
    Pair(200, "200"),
    Pair(150, "150"),
    Pair(100, "100")
  )

// values are 100 times the shown label
val lowerBandwidth =
  arrayOf(
    Pair(100000, "1,000"),
    Pair( 50000, "500"),
    Pair( 30000, "300"),
    Pair( 25000, "250"),
    Pair( 20000, "200"),
    Pair( 15000, "150"),
    Pair( 10000, "100"),
    Pair(  7500, "75"),
    Pair(  5000, "50"),
    Pair(  3000, "30"),
    Pair(  2500, "25"),
    Pair(  2000, "20"),
    Pair(  1500, "15"),
    Pair(  1000, "10"),
    Pair(   750, "7.5"),
    Pair(   500, "5.0"),
    Pair(   300, "3.0"),
    Pair(   250, "2.5"),
    Pair(   200, "2.0"),
    Pair(   150, "1.5"),
    Pair(   100, "1.0"),
    Pair(    75, "0.75"),
    Pair(    50, "0.50"),
    Pair(    30, "0.30"),
    Pair(    25, "0.25"),
    Pair(    10, "0.10")
  )

/**
 * Keys run from 0 to 15 and match positions. Each nonzero label holds a two-digit code, a colon
 * and a space, then the coefficient that the DSP picker parses back. Entry 0 carries a word
 * instead of a number.
 */
val dspCodes =
  arrayOf(
    Pair(0, "Differentiator"),
    Pair(1, "01: 0.1103"),
    Pair(2, "02: 0.04579"),
    Pair(3, "03: 0.02125"),
    Pair(4, "04: 0.01027"),
    Pair(5, "05: 0.005053"),
    Pair(6, "06: 0.002506"),
    Pair(7, "07: 0.001248"),
    Pair(8, "08: 0.0006229"),
    Pair(9, "09: 0.0003112"),
    Pair(10, "10: 0.0001555"),
    Pair(11, "11: 0.00007773"),
    Pair(12, "12: 0.00003886"),
    Pair(13, "13: 0.00001943"),
    Pair(14, "14: 0.000009714"),
    Pair(15, "15: 0.000004857")
  )

/**
 * Holds the same coefficients as dspCodes, as numbers, and is read only for the starting
 * coefficient. Position equals code. Entry 0 is a Float and the rest are Doubles, hence the Any
 * type.
 */
val dspCodeNumbers =
  arrayOf<Pair<Int, Any>>(
    Pair(0, 0.0f),
    Pair(1, 0.1103),
    Pair(2, 0.04579),
    Pair(3, 0.02125),
    Pair(4, 0.01027),
    Pair(5, 0.005053),
    Pair(6, 0.002506),
    Pair(7, 0.001248),
    Pair(8, 0.0006229),
    Pair(9, 0.0003112),
    Pair(10, 0.0001555),
    Pair(11, 0.00007773),
    Pair(12, 0.00003886),
    Pair(13, 0.00001943),
    Pair(14, 0.000009714),
    Pair(15, 0.000004857)
  )
