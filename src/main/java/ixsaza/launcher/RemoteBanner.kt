package ixsaza.launcher

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration

import javafx.scene.image.Image

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The hero banner image, fetched from the website and cached locally.
 */
object RemoteBanner {

    private fun file(dataDir: Path): Path = dataDir.resolve("banner.png")
    private fun etagFile(dataDir: Path): Path = dataDir.resolve("banner.etag")

    /** Returns the banner cached from a previous run, or null if there isn't one. */
    fun cached(dataDir: Path): Image? {
        val f = file(dataDir)
        if (!Files.isRegularFile(f)) return null
        return runCatching {
            val img = Image(f.toUri().toString())
            // A failed or zero-width decode counts the same as no cache.
            if (img.isError || img.width <= 0) null else img
        }.getOrNull()
    }

    /**
     * Fetches the banner from the website if it changed (ETag + If-None-Match) and
     * returns the fresh image, or null if it didn't change or the fetch failed.
     * Any failure is swallowed.
     */
    fun refresh(dataDir: Path, websiteUrl: String): Image? = runCatching {
        val url = websiteUrl.trimEnd('/') + "/launcher/banner.png"
        val req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(8))
            .GET()
        // The validator is sent only when banner.png still exists; otherwise a 304 would leave
        // nothing to show.
        runCatching { Files.readString(etagFile(dataDir)).trim() }
            .getOrNull()?.takeIf { it.isNotEmpty() && Files.exists(file(dataDir)) }
            ?.let { req.header("If-None-Match", it) }

        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        val resp = client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray())

        // A 304 means the cached banner is still current, and any other non-200 status keeps
        // whatever is cached as well.
        if (resp.statusCode() != 200) return@runCatching null // 304 or 404 → keep current
        val body = resp.body()
        // MAX_BYTES is 6 * 1024 * 1024 = 6,291,456 bytes, and anything larger is dropped without
        // being decoded.
        if (body.isEmpty() || body.size > MAX_BYTES) return@runCatching null

        Files.createDirectories(dataDir)
        val tmp = dataDir.resolve("banner.tmp")
        Files.write(tmp, body)
        val img = Image(tmp.toUri().toString())
        // The bytes are decoded from a temporary file first, so a corrupt download never replaces
        // a good cached banner.
        if (img.isError || img.width <= 0) { Files.deleteIfExists(tmp); return@runCatching null }

        // The ETag is written only after the image is in place, so a stored tag always refers to
        // the file on disk.
        Files.move(tmp, file(dataDir), StandardCopyOption.REPLACE_EXISTING)
        resp.headers().firstValue("ETag").ifPresent { etag ->
            runCatching { Files.writeString(etagFile(dataDir), etag) }
        }
        img
    }.getOrNull()

    private const val MAX_BYTES = 6 * 1024 * 1024
    private const val MAX_SLIDES = 10

    /** One entry of the banners.json manifest. */
    @Serializable
    class SlideRef(val image: String = "", val link: String = "")

    @Serializable
    class SlideManifest(val slides: List<SlideRef> = emptyList())

    private val json = Json { ignoreUnknownKeys = true }

    private fun manifestFile(dataDir: Path): Path = dataDir.resolve("banners.json")
    private fun slideFile(dataDir: Path, i: Int): Path =
        dataDir.resolve("banners").resolve("slide-$i.png")

    /** Parses the public /launcher/banners.json manifest. */
    fun parseManifest(text: String): List<SlideRef> = runCatching {
        // Entries with a blank image are dropped before the cap, so up to MAX_SLIDES usable
        // entries remain. Text that fails to parse gives an empty list.
        json.decodeFromString<SlideManifest>(text).slides
            .filter { it.image.isNotBlank() }
            .take(MAX_SLIDES)
    }.getOrDefault(emptyList())

    /** Slides cached from a previous run, or a fallback of the single cached banner. */
    fun cachedSlides(dataDir: Path): List<HeroSlide> {
        val refs = runCatching {
            parseManifest(Files.readString(manifestFile(dataDir)))
        }.getOrDefault(emptyList())

        // A slide whose file is missing or fails to decode is skipped, while the remaining slides
        // keep their original file index.
        val slides = refs.mapIndexedNotNull { i, ref ->
            val f = slideFile(dataDir, i)
            if (!Files.isRegularFile(f)) return@mapIndexedNotNull null
            val img = runCatching {
                Image(f.toUri().toString()).takeIf { !it.isError && it.width > 0 }
            }.getOrNull() ?: return@mapIndexedNotNull null
            HeroSlide(img, ref.link)
        }
        if (slides.isNotEmpty()) return slides
        // No cached slides: fall back to the single banner.
        return cached(dataDir)?.let { listOf(HeroSlide(it)) } ?: emptyList()
    }

    /**
     * Fetches the slide manifest + every slide image. Returns the slides that loaded,
     * or null if the manifest or every slide failed. A missing manifest
     * (404) falls back to the single /launcher/banner.png as one slide.
     */
    fun refreshSlides(dataDir: Path, websiteUrl: String): List<HeroSlide>? = runCatching {
        val base = websiteUrl.trimEnd('/') + "/launcher/"
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

        val manifestResponse = client.send(
            HttpRequest.newBuilder(URI.create(base + "banners.json"))
                .timeout(Duration.ofSeconds(8)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (manifestResponse.statusCode() == 404) {
            // The stale manifest is removed so the next startup falls back to the single banner
            // instead of showing old slides.
            Files.deleteIfExists(manifestFile(dataDir))
            return@runCatching refresh(dataDir, websiteUrl)?.let { listOf(HeroSlide(it)) }
        }
        if (manifestResponse.statusCode() != 200) return@runCatching null
        val refs = parseManifest(manifestResponse.body())
        if (refs.isEmpty()) return@runCatching null

        Files.createDirectories(dataDir.resolve("banners"))
        val kept = mutableListOf<SlideRef>()
        val slides = mutableListOf<HeroSlide>()
        for (ref in refs) {
            // Absolute URLs are used as given; relative paths are resolved under /launcher/, with
            // a leading slash removed to avoid a double slash.
            val target = if (ref.image.startsWith("http://") || ref.image.startsWith("https://"))
                ref.image else base + ref.image.trimStart('/')
            // A slide that fails to download is skipped like one that answers an error, so the
            // slides already saved still get their manifest below.
            val imageResponse = runCatching {
                client.send(
                    HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(15)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
            }.getOrNull() ?: continue
            if (imageResponse.statusCode() != 200) continue
            val body = imageResponse.body()
            if (body.isEmpty() || body.size > MAX_BYTES) continue
            // All slides share one temporary name, which works because each one is moved away or
            // deleted before the next download starts.
            val tmp = dataDir.resolve("banners").resolve("slide.tmp")
            Files.write(tmp, body)
            val img = Image(tmp.toUri().toString())
            if (img.isError || img.width <= 0) { Files.deleteIfExists(tmp); continue }
            // Slides are saved by position among the kept ones, not by manifest index, so the
            // rewritten manifest's entry i always matches slide-i.png. Example: if slide 1 of 3
            // fails, manifest slide 2 is stored as slide-1.png.
            Files.move(tmp, slideFile(dataDir, kept.size), StandardCopyOption.REPLACE_EXISTING)
            kept.add(ref)
            slides.add(HeroSlide(img, ref.link))
        }
        if (slides.isEmpty()) return@runCatching null
        // Only the slides that loaded are written back, so cachedSlides can pair each manifest
        // entry with its file by index on the next run.
        Files.writeString(manifestFile(dataDir), json.encodeToString(SlideManifest(kept)))
        slides
    }.getOrNull()
}
