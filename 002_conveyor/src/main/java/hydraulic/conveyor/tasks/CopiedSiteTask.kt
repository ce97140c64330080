/*
 * Publishes a built site directory to the destination in app.site.copy-to, picking a GitHub
 * release, an S3 bucket or a generic remote shell by the destination's prefix. build first walks
 * the site output and splits its files into volatile and stable maps, each keyed by file path with
 * the site-relative directory as value. Each upload path sends stable files before volatile ones
 * through uploadFiles, which gives every file its own byte-sized progress subtask. The S3 and
 * generic paths then probe the public base URL with checkRangeSupport; the GitHub path instead
 * creates a release and may commit page files to a pages branch.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.digestToByteArray
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.progress.ProgressReport
import hydraulic.progress.ProgressStreamCombiner
import hydraulic.progress.indeterminate
import hydraulic.progress.inputStreamWithProgress
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Properties
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.kohsuke.github.GHFileNotFoundException
import org.kohsuke.github.GitHubBuilder
import org.kohsuke.github.HttpException
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/**
 * Holds the site task whose result directory is uploaded, plus the site config and the app's
 * display name and version used in release naming.
 */
@SiteScope
class CopiedSiteTask(
    val site: SiteTask,
    private val config: SiteConfig,
    appConfig: AppConfig
) : BuildTask {
    val displayName = appConfig.displayName
    val version = appConfig.version

    /**
     * The elvis binds before takeIf, so any reason from super wins; otherwise the task is disabled
     * only when copyTo is null.
     */
    override val taskUnavailability: Unavailable?
        get() = super.taskUnavailability ?: DisabledByConfiguration("app.site.copy-to", "Please provide a destination to copy to in app.site.copy-to")
            .takeIf { config.copyTo == null }

    /**
     * Swaps the shell's progress tracker per file and restores the saved tracker in finally, even
     * if an upload throws. Files are visited in map iteration order, which is unspecified for the
     * HashMaps passed in.
     */
    private fun Shell.uploadFiles(fileMap: Map<Path, String>, message: String, upload: (Shell, remotePath: Path, dir: String) -> Unit) {
        val tracker = progressTracker
        try {
            // All subtasks are registered with their byte totals before any upload starts, so the
            // combined report knows the overall size up front.
            val combiner = ProgressStreamCombiner(true, progressTracker)
            val consumers = fileMap.keys.associateWith {
                val subTask = combiner.addSubTask()
                subTask.accept(ProgressReport(totalAmount = Files.size(it), units = Progress.Units.BYTES))
                subTask
            }
            combiner.accept(ProgressReport(name = message, units = Progress.Units.BYTES))
            for ((file, dir) in fileMap) {
                // Points the shell's tracker at this file's subtask so progress reported during
                // upload lands on the right entry.
                trackProgressWith(consumers[file]!!)
                upload(this, file, dir)
            }
        } finally {
            trackProgressWith(tracker)
        }
    }

    /**
     * copyTo is asserted non-null here; taskUnavailability reports the task disabled when it is
     * null.
     */
    override fun build(shell: Shell) {
        val (volatiles, stables) = splitFilesByVolatility()

        val copyTo = config.copyTo!!
        when {
            copyTo.startsWith("github:") -> uploadToGitHub(copyTo, shell, stables, volatiles)
            copyTo.startsWith("s3:") -> uploadToS3(copyTo, shell, stables, volatiles)
            else -> uploadGeneric(copyTo, shell, stables, volatiles)
        }
    }

    /**
     * Opens a shell at the destination string and copies each file into its site-relative
     * directory there, sharing the caller's progress tracker.
     */
    private fun uploadGeneric(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        Shell.at(copyTo).use { remote ->
            remote.trackProgressWith(shell.progressTracker)

            // A file at the site root has an empty dir and goes to "./"; one under "img" goes to
            // "./img/". Stable files go first, so volatile files are only copied once the stable
            // ones are in place.
            remote.uploadFiles(stables, "Copying stable files") { shell, file, dir ->
                shell.cp(file, "./" + if (dir.isEmpty()) "" else "$dir/")
            }
            remote.uploadFiles(volatiles, "Copying volatile files") { shell, file, dir ->
                shell.cp(file, "./" + if (dir.isEmpty()) "" else "$dir/")
            }
        }
        // Runs after the remote shell is closed, probing the public URL rather than the copy
        // destination.
        checkRangeSupport()
    }

    /**
     * Requires app.site.s3 and builds a client with its static key pair and region; the client is
     * closed by use once both uploads and the range check finish.
     */
    private fun uploadToS3(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        if (config.s3 == null)
            throw UserError("Releasing to AWS S3 requires region and credentials configuration at key `app.site.s3`. Please see https://conveyor.hydraulic.dev/redir/publishing-to-amazon-s3 to learn more.")

        S3Client.builder()
            .region(Region.of(config.s3!!.region))
            .credentialsProvider(StaticCredentialsProvider.create(
                AwsBasicCredentials.create(
                    config.s3!!.accessKeyId,
                    config.s3!!.secretAccessKey
                ))
            )
            .build().use { s3 ->
                val path = copyTo.removePrefix("s3:").removeSuffix("/")
                // For "s3:bucket/a/b/" the trailing slash is dropped, giving bucket "bucket" and
                // prefix "a/b/"; for "s3:bucket" the prefix is empty, so keys sit at the bucket
                // root.
                val bucket = path.substringBefore("/")
                val prefixPath = path.substringAfter("/", "")
                val prefix = if (prefixPath.isEmpty()) "" else "$prefixPath/"

                shell.uploadFiles(stables, "Copying stable files") { shell, file, dir ->
                    val key = (if (dir.isEmpty()) "" else "$dir/") + file.name
                    // S3's Content-MD5 header takes the Base64 of the raw digest bytes, so the
                    // bucket can reject a body that doesn't match.
                    val md5 = Base64.getEncoder().encodeToString(file.digestToByteArray("MD5"))
                    val size = Files.size(file)
                    val request = PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(prefix + key)
                        .contentType(mimeTypeFor(key))
                        .contentMD5(md5)
                        .build()
                    // The stream reports bytes read to the tracker uploadFiles set for this file,
                    // and the explicit size lets the SDK send a fixed content length.
                    file.inputStreamWithProgress(shell.progressTracker).use { stream ->
                        s3.putObject(request, RequestBody.fromInputStream(stream, size))
                    }
                }

                // Same key, checksum and stream handling as the stable pass, so a file in dir "x"
                // named "y.zip" lands at "a/b/x/y.zip" under the example prefix.
                shell.uploadFiles(volatiles, "Copying volatile files") { shell, file, dir ->
                    val key = (if (dir.isEmpty()) "" else "$dir/") + file.name
                    val md5 = Base64.getEncoder().encodeToString(file.digestToByteArray("MD5"))
                    val size = Files.size(file)
                    val request = PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(prefix + key)
                        .contentType(mimeTypeFor(key))
                        .contentMD5(md5)
                        .build()
                    file.inputStreamWithProgress(shell.progressTracker).use { stream ->
                        s3.putObject(request, RequestBody.fromInputStream(stream, size))
                    }
                }

                checkRangeSupport()
            }
    }

    /**
     * Needs an OAuth token, then creates a release tagged with the version and uploads non-page
     * files as release assets. Any HttpException from the client in this block is turned into a
     * UserError.
     */
    private fun uploadToGitHub(
        copyTo: String,
        shell: Shell,
        stables: Map<Path, String>,
        volatiles: Map<Path, String>
    ) {
        if (config.github == null)
            throw UserError("Releasing to GitHub requires an OAuth token. Please set it in your config at key `app.site.github.oauth-token`.")

        val props = Properties().apply {
            put("oauth", config.github!!.oauthToken)
        }

        try {
            // "github:owner/repo"
            val repoName = copyTo.removePrefix("github:")
            val github = GitHubBuilder.fromProperties(props).build()
            val repo = try {
                github.getRepository(repoName)
            } catch (e: GHFileNotFoundException) {
                throw UserError("GitHub repository '$repoName' not found. Please make sure it exists before making a release.")
            }

            // A second run for the same version stops here instead of creating a duplicate
            // release.
            if (repo.getReleaseByTagName(version) != null)
                throw UserError("There is already a GitHub Release of $repoName for version $version. If you need to re-release it, please delete it from GitHub.")

            // The tag and release name are both the version; the body is the display name followed
            // by "v" and the version.
            val release = repo.createRelease(version)
                .name(version)
                .body("$displayName v$version")
                .create()

            val pageFileEndings = arrayOf(".png", ".svg", ".html")

            val pages = mutableListOf<Path>()
            val assets = mutableListOf<Path>()
            // Files listed by shell.ls ending in .png, .svg or .html are treated as pages for the
            // branch commit; everything else becomes a release asset.
            for (file in shell.ls(site.result)) {
                if (pageFileEndings.any { file.fileName.toString().endsWith(it) }) {
                    pages.add(file)
                } else {
                    assets.add(file)
                }
            }
            // A single running progress spans all asset uploads: with assets of 10 and 30 bytes
            // the total is 40 and the second upload starts from 10.
            val totalSize = assets.sumOf { Files.size(it) }
            var updatedProgress: ImmutableProgress = ProgressReport(
                name = "Uploading files to release",
                totalAmount = totalSize,
                units = Progress.Units.BYTES
            )
            val assetsSet = assets.toSet()

            // Only files that are both in the split maps and in the asset list are uploaded, so
            // pages never become release assets.
            shell.uploadFiles(stables.filterKeys { it in assetsSet }, "Uploading stable files") { shell, file, _ ->
                val name = file.fileName.toString()
                val mimeType = mimeTypeFor(name)
                Files.newInputStream(file).buffered().use { inputStream ->
                    release.uploadAsset(name, inputStream.withProgress(shell.progressTracker, updatedProgress), mimeType)
                }
                // Advances the shared base after each file so the next stream reports from the
                // right offset.
                updatedProgress = updatedProgress.withIncremented(Files.size(file))
            }

            shell.uploadFiles(volatiles.filterKeys { it in assetsSet }, "Uploading volatile files") { shell, file, _ ->
                val name = file.fileName.toString()
                val mimeType = mimeTypeFor(name)
                Files.newInputStream(file).buffered().use { inputStream ->
                    release.uploadAsset(name, inputStream.withProgress(shell.progressTracker, updatedProgress), mimeType)
                }
                updatedProgress = updatedProgress.withIncremented(Files.size(file))
            }

            // Site pages are committed to the pages branch, which is created from the default branch if missing.
            if (pages.isNotEmpty() && config.github!!.pagesBranch.isNotEmpty()) {
                indeterminate(shell.progressTracker, "Updating site") {
                    // When the pages branch exists, the new tree is based on its head tree so
                    // unlisted files stay; otherwise the branch is created at the default branch's
                    // head commit.
                    val (ref, builder) = try {
                        val pagesRef = repo.getRef("heads/${config.github!!.pagesBranch}")
                        pagesRef to repo.createTree().baseTree(pagesRef.`object`.sha)
                    } catch (e: GHFileNotFoundException) {
                        val defaultBranch = repo.getRef("heads/${repo.defaultBranch}")
                        repo.createRef("refs/heads/${config.github!!.pagesBranch}", defaultBranch.`object`.sha) to repo.createTree()
                    }
                    // Each page is added at the tree root by file name, as a non-executable file.
                    pages.forEach { builder.add(it.fileName.toString(), Files.readAllBytes(it), false) }
                    val tree = builder.create()

                    // The commit's parent is the branch head, and updateTo then moves the branch
                    // to the new commit.
                    val commit = repo.createCommit().tree(tree.sha).message("Publish version $version")
                        .parent(ref.`object`.sha).create()
                    ref.updateTo(commit.getSHA1())
                }
            }
        } catch (e: HttpException) {
            // The full exception goes to the log while the user sees the summarised GitHub error.
            Logger.error(e)
            throw UserError("Error interacting with GitHub: " + GHError(e))
        }
    }

    /**
     * Reads the exception message as a JSON error body with "message" and "errors". A null message,
     * or one that isn't a JSON object, gives "HTTP error <code>: <message>" and no causes.
     */
    class GHError(e: HttpException) {
        /**
         * runCatching covers both parsing and the object check, so a plain-text message gives a
         * null body rather than an exception.
         */
        private val body = e.message?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }

        val message = body?.get("message")?.jsonPrimitive?.content ?: ("HTTP error " + e.responseCode + ": " + e.message)

        /**
         * With errors [{"resource":"Release","field":"tag_name","code":"already_exists"}] the
         * cause reads "Release tag_name already exists"; entries missing resource or code are
         * dropped.
         */
        val errors = body?.get("errors")?.jsonArray?.mapNotNull {
            val map = it.jsonObject
            val resource = map["resource"]?.jsonPrimitive?.content
            val field = map["field"]?.jsonPrimitive?.content
            val code = map["code"]?.jsonPrimitive?.content
            if (resource != null && code != null) {
                resource + " " + (if (field != null) field + " " else "") + code.replace("_", " ")
            } else null
        } ?: listOf()

        override fun toString() : String {
            val builder = StringBuilder()
            builder.append(message)
            if (errors.isNotEmpty()) {
                builder.append(". Causes: ")
                builder.append(errors.joinToString(", "))
            }
            return builder.toString()
        }
    }

    /**
     * Returns volatiles first, then stables, matching the destructuring order in build.
     */
    private fun splitFilesByVolatility(): Pair<Map<Path, String>, Map<Path, String>> {
        val volatiles = HashMap<Path /* site */, String /* site-relative dir */>()
        val stables = HashMap<Path /* site */, String /* site-relative dir */>()
        Files.walk(site.result.assertIsDirectory()).use { paths -> paths.forEach {
            if (Files.isDirectory(it)) return@forEach
            // A file directly in the site root has no parent in its relative path and gets an
            // empty dir; "img/a.png" gets "img".
            val dir = it.relativeTo(site.result).parent?.toString() ?: ""
            if (it.name.isVolatile()) {
                volatiles[it] = dir
            } else {
                stables[it] = dir
            }
        } }
        return Pair(volatiles, stables)
    }

    private fun checkRangeSupport() {
        // Sends a HEAD request for metadata.properties under the base URL and fails the check on a
        // non-200 status or when the server lacks range support.
        val uri = config.baseURL.resolve("metadata.properties")
        try {
            val response = HTTP.head(uri)
            if (response.statusCode() != 200) {
                RemoteSiteCheckTask.siteCheckFailure(
                    HTTPException(response.statusCode(), uri, response.body()),
                    config,
                    "Unable to check site after upload."
                )
            }
            // A missing Accept-Ranges header counts the same as an explicit "none".
            val acceptRanges = response.headers().firstValue("Accept-Ranges")
            if (!acceptRanges.isPresent || acceptRanges.get() == "none") {
                RemoteSiteCheckTask.siteCheckFailure(
                    null,
                    config,
                    "The download site does not support range requests. Please see https://conveyor.hydraulic.dev/redir/http-range-requests to learn more."
                )
            }
        } catch (e: UserError) {
            // Rethrown unchanged so the general Exception handler below does not wrap it a second
            // time.
            throw e
        } catch (e: Exception) {
            RemoteSiteCheckTask.siteCheckFailure(e, config, "Unable to check site after upload.")
        }
    }

    // Every file except gz, zip, msix and deb packages counts as volatile.
    private fun String.isVolatile(): Boolean = substringAfterLast(".") !in setOf("gz", "zip", "msix", "deb")

    /**
     * The extension is the text after the last dot; a name with no dot yields the whole name, so
     * "Packages" misses every case and is matched by the set in else as text/plain.
     */
    private fun mimeTypeFor(name: String) = when (name.substringAfterLast(".")) {
        "properties" -> "text/plain"
        "appinstaller" -> "application/appinstaller"
        "png" -> "image/png"
        "rss" -> "application/rss+xml"
        "svg" -> "image/svg+xml"
        "html" -> "text/html"
        "msix" -> "application/msix"
        else -> if (name in setOf("InRelease", "Packages", "Release")) "text/plain" else "application/octet-stream"
    }
}
