package hydraulic.conveyor.tasks

import com.sun.net.httpserver.HttpsServer
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.kohsuke.github.HttpException
import stubs.github.GitHubStub
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class PublishingTest {
    @TempDir
    lateinit var dir: Path

    companion object {
        private val data = Files.createTempDirectory("stubs")
        private lateinit var github: HttpsServer
        private lateinit var s3: Process

        @BeforeAll @JvmStatic
        fun start() {
            github = GitHubStub.start(443, Path.of("../stubs/github/server.p12"), data.resolve("github"), listOf("owner/site"))
            s3 = ProcessBuilder("java", "-jar", "../stubs/target/s3mock.jar", "--com.adobe.testing.s3mock.store.initial-buckets=site",
                "--com.adobe.testing.s3mock.store.root=$data/s3").redirectErrorStream(true).redirectOutput(data.resolve("s3mock.log").toFile()).start()
            for (i in 1..120) if (runCatching { Socket("127.0.0.1", 9090).close() }.isSuccess) return else Thread.sleep(500)
        }

        @AfterAll @JvmStatic
        fun stop() {
            github.stop(0)
            s3.destroy()
        }
    }

    @Test
    fun `the site goes into an S3 bucket under the prefix, which serves range requests`() {
        val s3 = "app.site.copy-to = \"s3:site/releases\"\napp.site.base-url = \"http://127.0.0.1:9090/site/releases/\""
        make(dir, "copied-site", "$s3\napp.site.s3 { region = us-east-1, access-key-id = test, secret-access-key = test }")
        assertEquals(200, HTTP.head(URI("http://127.0.0.1:9090/site/releases/cool-product-1.2-windows.amd64.zip")).statusCode())
        assertTrue(assertThrows<UserError> { make(dir, "copied-site", s3) }.message!!.startsWith("Releasing to AWS S3 requires"))
    }

    @Test
    fun `the site goes into a GitHub release and its pages branch, once per version`() {
        val copy = "app.site.github.oauth-token = secret\napp.site.copy-to = \"github:owner/"
        make(dir, "copied-site", copy + "site\"")
        val repo = data.resolve("github/owner/site")
        assertEquals(listOf("cool-product-1.2-linux.amd64.glibc.zip", "cool-product-1.2-mac.aarch64.zip", "cool-product-1.2-mac.amd64.zip",
            "cool-product-1.2-windows.amd64.zip", "metadata.properties"), repo.resolve("releases/1.2").listDirectoryEntries().map { it.name }.sorted())
        assertEquals(8, repo.resolve("branches/gh-pages").listDirectoryEntries("icon-*.png").size)
        assertTrue(assertThrows<UserError> { make(dir, "copied-site", copy + "site\"") }.message!!.startsWith("There is already a GitHub Release of owner/site for version 1.2"))
        assertTrue(assertThrows<UserError> { make(dir, "copied-site", copy + "nope\"") }.message!!.startsWith("GitHub repository 'owner/nope' not found"))
        assertTrue(assertThrows<UserError> { make(dir, "copied-site", "app.site.copy-to = \"github:owner/site\"") }.message!!.startsWith("Releasing to GitHub requires an OAuth token"))
    }

    @Test
    fun `GitHub's error bodies are summed up with their causes`() {
        val body = """{"message":"Validation Failed","errors":[{"resource":"Release","field":"tag_name","code":"already_exists"},{"code":"custom"}]}"""
        assertEquals("Validation Failed. Causes: Release tag_name already exists", CopiedSiteTask.GHError(HttpException(body, 422, "Unprocessable", "")).toString())
    }
}
