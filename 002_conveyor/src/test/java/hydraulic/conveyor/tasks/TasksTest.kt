package hydraulic.conveyor.tasks

import hydraulic.app.impl.AppFrameworkInstance
import hydraulic.conveyor.app.ConveyorCommand
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

val framework = AppFrameworkInstance(AppFrameworkInstance.App(AppFrameworkInstance.ApplicationMetadata("tasks-test")))

/** Runs `make [task]` in [dir] on the minimal config plus [extra], as the command line does; returns the output folder and what went to stderr. */
fun make(dir: Path, task: String, extra: String): Pair<Path, String> {
    val config = dir.resolve("conveyor.conf").apply { writeText(AppConfig.MINIMAL_CONFIG + "\nconveyor.compatibility-level = 8\n" + extra) }
    dir.resolve("cool-product-1.2.zip").writeText("app")
    val output = dir.resolve("output-$task")
    return output to stderrOf { ConveyorCommand(framework).make(config, null, output, task) }
}

fun stderrOf(block: () -> Unit): String {
    val original = System.err
    val captured = ByteArrayOutputStream()
    System.setErr(PrintStream(captured, true))
    try { block() } finally { System.setErr(original) }
    return captured.toString()
}

class TasksTest {
    @TempDir
    lateinit var dir: Path

    private fun make(task: String, extra: String) = make(dir, task, extra)

    private fun png(name: String, color: Color) = ImageIO.write(BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().apply { this.color = color; fillRect(0, 0, 300, 300) }
    }, "png", dir.resolve(name).toFile())

    private fun svg(name: String) = dir.resolve(name).writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10" fill="#00ff00"/></svg>""")

    private fun centre(icon: Path) = ImageIO.read(icon.toFile()).let { Color(it.getRGB(it.width / 2, it.height / 2)) }

    @Test
    fun `icons are resampled, rendered from one SVG, or generated`() {
        png("logo.png", Color.RED)
        val (raster, _) = make("windows-icons", "app.icons.inputs = [logo.png]")
        assertEquals((16..512).count { raster.resolve("icon-$it.png").exists() }, 8)
        assertEquals(16, ImageIO.read(raster.resolve("icon-16.png").toFile()).width)
        assertEquals(Color.RED, centre(raster.resolve("icon-16.png")))

        svg("logo.svg")
        val (rendered, _) = make("mac-icons", "app.mac.icons.inputs = [logo.svg]")
        assertEquals(Color.GREEN, centre(rendered.resolve("icon-64.png")))
        assertTrue(rendered.resolve("icon.svg").exists())

        svg("other.svg")
        assertTrue(assertThrows<UserError> { make("linux-icons", "app.icons.inputs = [\"*.svg\"]") }.message!!.startsWith("Ambiguous icon definition"))

        val (generated, quiet) = make("linux-icons", "")
        assertEquals(8, generated.listDirectoryEntries("icon-*.png").size)
        assertEquals("", quiet)
        val (fallback, warning) = make("linux-icons", "app.icons.inputs = [\"nothing-*.png\"]")
        assertTrue(warning.contains("Your app.linux.icons key did not select any icon files"), warning)
        assertEquals(8, fallback.listDirectoryEntries("icon-*.png").size)
    }

    private fun entries(zip: Path) = ZipFile(zip.toFile()).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } }

    @Test
    fun `the site holds a package per machine, and mac bundles are signed when asked`() {
        val machines = "app.machines = [windows.amd64, mac.aarch64, linux.amd64.glibc]\napp.linux.inputs = [{ from = extra.txt, to = docs/readme.txt }]"
        dir.resolve("extra.txt").writeText("read me")
        val (site, _) = make("site", machines)
        assertTrue(site.resolve("metadata.properties").readText().contains("app.version=1.2"))
        assertTrue(site.resolve("icon-256.png").exists())
        val windows = entries(site.resolve("cool-product-1.2-windows.amd64.zip"))
        assertEquals(setOf("cool-product-1.2.zip", "cool-product.exe.manifest"), windows.keys)
        assertTrue(windows["cool-product.exe.manifest"]!!.contains("<ws3:activeCodePage>UTF-8</ws3:activeCodePage>"))
        assertEquals("read me", entries(site.resolve("cool-product-1.2-linux.amd64.glibc.zip"))["docs/readme.txt"])
        val mac = entries(site.resolve("cool-product-1.2-mac.aarch64.zip"))
        assertTrue(mac["Cool Product.app/Contents/Info.plist"]!!.contains("<key>CFBundleIdentifier</key>\n    <string>com.example.cool-product</string>"))
        assertEquals("app", mac["Cool Product.app/Contents/Resources/cool-product-1.2.zip"])
        assertFalse(mac.keys.any { "_CodeSignature" in it })

        val (signed, _) = make("site", "$machines\napp.mac.sign = true")
        val codeResources = entries(signed.resolve("cool-product-1.2-mac.aarch64.zip"))["Cool Product.app/Contents/_CodeSignature/CodeResources"]!!
        assertTrue(codeResources.contains(Regex("Contents/Info.plist [0-9a-f]{64}\nContents/Resources/cool-product-1.2.zip [0-9a-f]{64}\n")))
        assertTrue(codeResources.contains("\nsignature "))
        val log = framework.app.pathToLogging.resolve("log.latest.txt").readText()
        assertTrue(log.contains("With key: Self-signed EC key derived from the root key"))
        assertTrue(log.contains("\"fsname\" : \"cool-product\"") && !log.contains("0".repeat(64)))
    }

    @Test
    fun `the site is copied to a folder, then checked for range requests`() {
        val copy = "app.site.copy-to = \"${dir.resolve("dest")}\"\napp.site.base-url = \"http://127.0.0.1:1/\""
        assertTrue(assertThrows<UserError> { make("copied-site", "") }.message!!.startsWith("Please provide a destination"))
        assertTrue(assertThrows<UserError> { make("copied-site", copy) }.message!!.startsWith("Unable to check site after upload"))
        assertTrue(dir.resolve("dest/metadata.properties").exists())
        assertTrue(dir.resolve("dest/cool-product-1.2-windows.amd64.zip").exists())
        val (_, warning) = make("copied-site", "$copy\napp.site.consistency-checks = false")
        assertTrue(warning.contains("Warning: Unable to check site after upload."), warning)
    }
}
