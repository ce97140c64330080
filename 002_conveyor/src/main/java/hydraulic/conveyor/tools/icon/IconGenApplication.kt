package hydraulic.conveyor.tools.icon

import com.github.weisj.jsvg.attributes.ViewBox
import com.github.weisj.jsvg.parser.SVGLoader
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.util.concurrent.Callable
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries

/** Options shared by the icon commands. [gradient] is two colours, top then bottom: "#rrggbb;#rrggbb". */
class BaseFlags {
    var gradient: String? = null

    companion object {
        /** Each icon is written as `<prefix>-<size>.png` at each of these sizes. */
        val SIZES = listOf(16, 24, 32, 48, 64, 128, 256, 512)
    }
}

/** Draws icons into PNG files, reporting progress as it goes. */
class IconGenApplication {
    private var tracker: Progress.Consumer = IgnoreProgress

    fun trackProgressWith(tracker: Progress.Consumer) = apply { this.tracker = tracker }

    /** Writes `<prefix>-<size>.png` for each size, drawn by [draw] on a transparent square of that size. */
    fun writeSizes(prefix: String, draw: (Graphics2D, Int) -> Unit) {
        val total = BaseFlags.SIZES.size.toLong()
        BaseFlags.SIZES.forEachIndexed { i, size ->
            tracker.accept(ProgressReport("Rendering icons", i.toLong(), total))
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            image.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                draw(this, size)
                dispose()
            }
            ImageIO.write(image, "png", File("$prefix-$size.png"))
        }
        tracker.accept(ProgressReport("Rendering icons", total, total))
    }

    /** Writes a generated icon into [dir]: [label] in white on the gradient, in the shape [option] names. */
    fun generate(label: String, dir: Path, option: String, flags: BaseFlags) {
        val colors = (flags.gradient ?: "#2a5bd7;#74c0fc").split(';').map { Color.decode(it.trim()) }
        writeSizes("$dir/icon") { g, size ->
            val s = size.toFloat()
            g.paint = GradientPaint(0f, 0f, colors.first(), 0f, s, colors.last())
            g.fill(when (option) {
                "circle" -> Ellipse2D.Float(0f, 0f, s, s)
                "rounded" -> RoundRectangle2D.Float(0f, 0f, s, s, s / 2.5f, s / 2.5f)
                else -> Rectangle2D.Float(0f, 0f, s, s)
            })
            g.color = Color.WHITE
            g.font = Font(Font.SANS_SERIF, Font.BOLD, (s * 0.45f).toInt())
            val metrics = g.fontMetrics
            g.drawString(label, (s - metrics.stringWidth(label)) / 2, (s - metrics.height) / 2 + metrics.ascent)
        }
    }
}

/** Scales the raster images in [imageSource] to each size, from the smallest one at least that big, else the biggest. */
class ResampleCommand : Callable<Int> {
    lateinit var imageSource: Path
    lateinit var prefix: String
    lateinit var parent: IconGenApplication

    override fun call(): Int {
        val images = imageSource.listDirectoryEntries().sorted().mapNotNull { ImageIO.read(it.toFile()) }.sortedBy { it.width }
        parent.writeSizes(prefix) { g, size -> g.drawImage(images.firstOrNull { it.width >= size } ?: images.last(), 0, 0, size, size, null) }
        return 0
    }
}

/** Renders the SVG file at [path] at each size. */
class Svg2PngCommand : Callable<Int> {
    lateinit var path: Path
    lateinit var prefix: String

    override fun call(): Int {
        val svg = SVGLoader().load(path.toUri().toURL()) ?: throw UserError("Couldn't read the SVG file $path")
        IconGenApplication().writeSizes(prefix) { g, size -> svg.render(null as Component?, g, ViewBox(size.toFloat(), size.toFloat())) }
        return 0
    }
}
