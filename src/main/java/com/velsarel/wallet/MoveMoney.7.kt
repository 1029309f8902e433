/*
 * Renders a labelled single-choice picker in Compose: a rounded row shows the current value with a
 * chevron, and a dropdown lists the options beneath it. Whether the menu is open is a remembered
 * boolean local to this composable, set by the row press and cleared on dismiss or pick. The
 * caller owns the shown value and gets only the picked index, so the row changes only when the
 * caller passes a new value.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Labelled select field: tapping the value row opens a dropdown of the options;
// picking one closes the menu and reports the picked index.
@Composable fun V29Select(label:String, value:String, options:List<String>, onPick:(Int)->Unit) {
    Column(verticalArrangement=Arrangement.spacedBy(10.dp)) {
        // Held here rather than passed in, so callers cannot open or close the menu themselves.
        var open by remember { mutableStateOf(false) }
        Text(Sw.t(label), style=V29.text(16,FontWeight.Medium))
        // The Box holds both the row and the menu, so the DropdownMenu is positioned relative to
        // the row.
        Box {
            Row(Modifier.fillMaxWidth().heightIn(min=58.dp).clip(RoundedCornerShape(18.dp)).background(V29.card).border(1.dp,V29.disabled,RoundedCornerShape(18.dp)).press(label="${Sw.t(label)}: $value",scale=0.99f){open=true}.padding(horizontal=18.dp),verticalAlignment=Alignment.CenterVertically) {
                // Weight 1f gives the value all remaining width, keeping the chevron at the row's
                // end.
                Text(value,Modifier.weight(1f),style=V29.text(18),maxLines=1)
                Icon(Ic.chevronDown,null,Modifier.size(20.dp),V29.ink)
            }
            // Passing the index rather than the text keeps duplicate option strings apart; an
            // empty list opens an empty menu.
            DropdownMenu(open,{open=false},containerColor=K.surface){ options.forEachIndexed{i,o->DropdownMenuItem({Text(o,style=V29.text(17,FontWeight.SemiBold),color=V29.ink)},{open=false;onPick(i)})} }
        }
    }
}
