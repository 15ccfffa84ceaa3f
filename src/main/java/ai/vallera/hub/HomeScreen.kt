/*
 * Builds the home page as one Compose tree. HomeScreen lays out a centred, scrollable column
 * capped at 760 dp and fills it from top to bottom with a masthead, lead text, three Pillar cards,
 * three Line photo cards and a closing licence line. Fixed strings go through tr before display,
 * while the user's name and role come from s.me. Taps leave the screen in two ways: two Line cards
 * fire an ACTION_VIEW intent through the local external helper, and the events card calls the
 * goEvents lambda supplied by the caller, which leaves in-app navigation to whoever hosts this
 * screen. Pillar and Line hold no state and only turn their arguments into layout.
 */
package ai.vallera.hub

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Home: the masthead, the lead, the three pillars, the three lines of work as
 * photo stories, and a marker that the hardware is open.
 */
@Composable
fun HomeScreen(s: Session, goEvents: () -> Unit) {
    // The context is captured during composition because the click lambdas that call external run
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Hands the parsed URL to the system as an ACTION_VIEW intent, so the page opens in another
    // app rather than inside this screen.
    fun external(url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    // The outer Box fills the screen and pins the column to the top centre, so on screens wider
    // than 760 dp the content stays centred with empty margins on both sides.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Modifier order matters here. widthIn sets the cap before fillMaxWidth fills up to it,
        // and verticalScroll comes before padding, so the padding scrolls with the content. On a
        // 1000 dp wide screen the column is 760 dp wide, and the 16 dp side padding leaves 728 dp
        // for content.
        Column(
            Modifier.widthIn(max = 760.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Masthead: logo on the left, language and account line on the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Fit keeps the whole logo inside the 128 by 96 dp box and letterboxes it rather
                // than cropping when the aspect ratios differ.
                AssetImage(
                    "brand/logo.png",
                    Modifier.width(128.dp).height(96.dp),
                    ContentScale.Fit,
                )
                // The weighted spacer takes all the width the logo and the account column leave
                // over, which pushes the account column against the right edge.
                Spacer(Modifier.weight(1f))
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    LanguagePicker(true)
                    Text(
                        tr("ESPAÑA · 2026"),
                        color = CB.mut,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                    // Name and role are shown as stored in s.me and are not passed through tr,
                    // unlike the fixed strings around them.
                    Text(
                        s.me.name,
                        color = CB.paper,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Uppercasing happens only at display time, so the stored label keeps its own
                    // case.
                    Text(
                        s.me.role.label.uppercase(),
                        color = CB.accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp,
                    )
                }
            }

            // ── Lead.
            Text(
                tr("VALLERA"),
                color = CB.paper,
                fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-1.5).sp,
            )
            Text(
                tr("Entretenimiento robótico.\nRobots de combate."),
                color = CB.paper,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
            )
            Panel(true) {
                Text(
                    tr("Líderes en España en entretenimiento con robots de combate."),
                    color = CB.paper,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Adds a small fixed gap inside the panel between the bold claim and the longer
                // description.
                Spacer(Modifier.height(4.dp))
                Text(
                    tr("Combate autónomo en arena cerrada: robots, retos y torneos. Un punto de encuentro donde la competición y la innovación española miden fuerzas a través de la entretención, y una nueva escuela de ciber-guerreros."),
                    color = CB.mut,
                    fontSize = 13.sp,
                )
            }

            // ── Pillars: mission, vision and doctrine.
            Pillar(
                tr("Misión"),
                tr("Entretenimiento robótico de combate."),
            )
            Pillar(
                tr("Visión"),
                tr("Ciber-guerreros de combate. Capacidad nacional."),
            )
            // Only this call passes the optional third argument, so the doctrine card is the only
            // pillar that draws a muted note under its body.
            Pillar(
                tr("Doctrina"),
                tr("Defensa preventiva. Capacidad sí; agresividad como doctrina, no."),
                tr("VALLERA forma personas e investiga. No vende sistemas de armas."),
            )

            // ── The three lines of work. Robots and services open the website in the
            // browser; events hands off to the events tab.
            Kicker(tr("Tres líneas de trabajo"))
            // The tag strings are drawn as given and never translated, so the numbering stays the
            // same in every language.
            Line(
                tag = "01",
                title = tr("ROBOTS"),
                headline = tr("Trae tu robot, o empieza con el nuestro."),
                body = tr(
                    "Se imprime, dura dos minutos en el ring y vuelve reimpreso. Kits de 150 g y 500 g con capa de autonomía, y la arena en la que se pelean. Todo el diseño, abierto."
                ),
                image = "home/home-robots.jpg",
                cta = tr("En vallera.ai"),
                onClick = { external("https://site.example/kits.html") },
            )
            // goEvents becomes the card's click handler unchanged, so tapping this card does
            // nothing on this screen itself.
            Line(
                tag = "02",
                title = tr("EVENTOS"),
                headline = tr("Entretenimiento en directo."),
                body = tr(
                    "Torneos con inscripción gratuita, el mismo reglamento en todas las fechas y la arena donde esté el público: ferias, festivales, nuestro propio calendario."
                ),
                image = "home/home-eventos.jpg",
                cta = tr("Ver los eventos"),
                onClick = goEvents,
            )
            Line(
                tag = "03",
                title = tr("SERVICIOS"),
                headline = tr("La cantera de ciber-guerreros."),
                body = tr(
                    "Formación, retos ciber-físicos en arena cerrada y capacitación continua para administración, defensa y seguridad. Capacidad nacional, con doctrina."
                ),
                image = "home/home-servicios.jpg",
                cta = tr("En vallera.ai"),
                onClick = { external("https://site.example/#servicios") },
            )

            // The 24 dp bottom padding adds room after the last item when the page is scrolled to
            // the end, on top of the column's own 16 dp vertical padding.
            Text(
                tr("Hardware bajo CERN-OHL-S v2 · documentación CC BY-SA 4.0 · software Apache 2.0."),
                color = CB.dim,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )
        }
    }
}

/**
 * Draws a bordered card row with a fixed 72 dp label column on the left and the body, plus an
 * optional note, on the right. The fixed width makes the bodies of stacked pillars start at the
 * same offset whatever the title length: 14 dp outer padding plus 72 dp plus 14 dp start padding
 * puts each body 100 dp from the card edge.
 */
@Composable
private fun Pillar(title: String, body: String, note: String? = null) {
    Row(
        Modifier.fillMaxWidth()
            .background(CB.panel, RoundedCornerShape(12.dp))
            .border(0.75.dp, CB.hair, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 4 dp top padding moves the small 10 sp label down toward the first line of the
        // larger 16 sp body text.
        Text(
            title.uppercase(),
            modifier = Modifier.width(72.dp).padding(top = 4.dp),
            color = CB.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Column(Modifier.padding(start = 14.dp)) {
            Text(body, color = CB.paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A null note emits nothing, so the card's height then comes from the body alone.
            if (note != null) Text(note, color = CB.mut, fontSize = 12.sp)
        }
    }
}

/**
 * Draws a 230 dp tall clickable photo card whose layers stack in Box order: the image first, the
 * darkening gradient over it and the text column last, on top. clip comes before border and
 * clickable, so the photo and the press ripple are both cut to the rounded shape.
 */
@Composable
private fun Line(tag: String, title: String, headline: String, body: String, image: String, cta: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(230.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(0.75.dp, CB.hair, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
    ) {
        AssetImage(image, Modifier.fillMaxSize())
        // The three colours are spaced evenly from top to bottom, so the card is fully transparent
        // at the top, 60 percent opaque at the 115 dp midpoint and nearly opaque at the bottom.
        // This darkens the lower part where the light text sits.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(CB.ink.copy(alpha = 0f), CB.ink.copy(alpha = 0.6f), CB.ink.copy(alpha = 0.97f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    tag,
                    modifier = Modifier.background(CB.accent, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = CB.ink,
                    fontSize = 11.sp,
                    fontFamily = mono,
                    fontWeight = FontWeight.Black,
                )
                Text(title, color = CB.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.4.sp)
            }
            Text(headline, color = CB.paper, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
            // Capping the body at four lines keeps long translations from pushing the tag row and
            // headline up past the top of the fixed-height card.
            Text(body, color = CB.mut, fontSize = 12.sp, maxLines = 4)
            // The arrow is added outside tr, so translations of cta never have to include it.
            Text("$cta →", color = CB.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
