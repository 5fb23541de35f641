package quarivia.client.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.window.singleWindowApplication
import quarivia.getBuildInfo

fun main() = singleWindowApplication(title = "Quarivia") {
    Column {
        H1("Quarivia")
        H2(getBuildInfo().describe())
    }
}
