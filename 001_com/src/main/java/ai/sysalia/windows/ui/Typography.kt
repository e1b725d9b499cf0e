package ai.sysalia.windows.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

// App font family: bundled Nunito files, one per weight.
val sysaliaFontFamily =
    FontFamily(
        Font("font/Nunito-Regular.ttf", FontWeight.Normal),
        Font("font/Nunito-Medium.ttf", FontWeight.Medium),
        Font("font/Nunito-SemiBold.ttf", FontWeight.SemiBold),
        Font("font/Nunito-Bold.ttf", FontWeight.Bold),
    )
