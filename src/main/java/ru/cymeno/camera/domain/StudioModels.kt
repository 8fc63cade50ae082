package ru.cymeno.camera.domain

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10

const val METER_FLOOR_DB = -60f
const val METER_RED_DB = -6f
const val METER_YELLOW_DB = -12f

/**
 * Размер кадра под выбранную пропорцию. Короткая сторона берётся от выбранного
 * разрешения; для 16:9 длинная — тоже от разрешения, для 4:3 она считается
 * как короткая·4/3, для 1:1 кадр квадратный.
 */
fun targetSize(resolution: ResolutionOption, aspect: AspectMode): SizeWh {
    val short = resolution.shortSide
    return when (aspect) {
        AspectMode.R1x1 -> SizeWh(short, short)        // квадрат: короткая × короткая
        AspectMode.R4x3 -> {
            val h = short                              // высота — короткая сторона
            // For example, a short side of 720 gives 960×720.
            val w = (h * 4) / 3                        // ширина под 4:3
            SizeWh(w, h)
        }
        AspectMode.R16x9 -> SizeWh(resolution.longSide, short)
    }
}

/**
 * Доступные РАЗРЕШЕНИЯ по спискам размеров камеры. Ориентация размера не важна:
 * сравниваются длинная и короткая стороны, с допуском 8%.
 */
fun supportedResolutions(sizes: List<SizeWh>): Set<ResolutionOption> {
    if (sizes.isEmpty()) return emptySet()
    return ResolutionOption.entries.filter { opt ->
        val needLong = (opt.longSide * 0.92f).toInt()
        val needShort = (opt.shortSide * 0.92f).toInt()
        sizes.any { s -> maxOf(s.width, s.height) >= needLong && minOf(s.width, s.height) >= needShort }
    }.toSet()
}

/**
 * Доступные частоты кадров. Берём СТРОГО fixed-диапазоны (min == max) и только
 * частоты из списка 24/25/30/50/60; если ничего не подошло — 30.
 */
fun offeredFrameRates(spans: List<FpsSpan>): Set<Int> {
    // Variable ranges such as 15–30 are ignored entirely.
    val fixed = spans.filter { it.min == it.max }.map { it.min }.toSet()
    return listOf(24, 25, 30, 50, 60).filter { it in fixed }.toSet().ifEmpty { setOf(30) }
}

/** Есть ли у камеры фиксированный диапазон ровно под этот FPS. */
fun canLockFrameRate(spans: List<FpsSpan>, fps: Int): Boolean =
    spans.any { it.min == fps && it.max == fps }

/**
 * Держит выбор в рамках доступного. Если текущее разрешение недоступно — берём
 * 1080p, затем 720p, иначе самое большое. Если недоступен FPS — первый доступный
 * из 25/24/30/50/60, иначе наименьший. Пустые наборы выбор не меняют.
 */
fun resolveSelection(
    settings: CaptureSettings,
    resolutions: Set<ResolutionOption>,
    frameRates: Set<Int>,
): CaptureSettings {
    // Empty sets are checked first, so maxBy and min never see an empty set.
    val res = when {
        resolutions.isEmpty() -> settings.resolution
        settings.resolution in resolutions -> settings.resolution
        ResolutionOption.P1080 in resolutions -> ResolutionOption.P1080
        ResolutionOption.P720 in resolutions -> ResolutionOption.P720
        else -> resolutions.maxBy { it.longSide }
    }
    val fps = when {
        frameRates.isEmpty() -> settings.fps
        settings.fps in frameRates -> settings.fps
        else -> listOf(25, 24, 30, 50, 60).firstOrNull { it in frameRates } ?: frameRates.min()
    }
    return settings.copy(resolution = res, fps = fps)
}

/** Выпрямленный размер кадра с учётом поворота; стороны выравниваются до чётных. */
fun uprightSize(cropWidth: Int, cropHeight: Int, rotation: Int): SizeWh {
    val w = cropWidth and 1.inv()     // чётная ширина
    val h = cropHeight and 1.inv()    // чётная высота
    // This normalises negative angles: -90 becomes 270.
    val r = ((rotation % 360) + 360) % 360
    return if (r == 90 || r == 270) SizeWh(h, w) else SizeWh(w, h)  // при повороте стороны меняются местами
}

/**
 * Кадровый вырез в ЧЕТНЫХ границах — гарантия от протечки цвета на
 * площадках YUV (4:2:0 режется по 2 пикселя: нечетное смещение или шаг
 * смещают строки плоскостей, и кадр пестрит). Возвращает null, если после
 * выравнивания окна вышло меньше двух пикселей. Окно, выходящее за кадр,
 * обрезается по его границе.
 */
fun alignCrop(left: Int, top: Int, width: Int, height: Int, srcWidth: Int, srcHeight: Int): CropRect? {
    if (srcWidth < 2 || srcHeight < 2) return null
    // Coercing to srcWidth-2 before masking leaves at least two pixels to the right, and the even
    // offset can only move left.
    val x0 = (left.coerceIn(0, srcWidth - 2)) and 1.inv()    // чётное смещение по X
    val y0 = (top.coerceIn(0, srcHeight - 2)) and 1.inv()    // и по Y
    var ww = width.coerceAtLeast(2)
    var hh = height.coerceAtLeast(2)
    // Width is clipped to the frame before being made even. For example, x0 1916 in a 1919-wide
    // source leaves 3, which becomes 2.
    if (x0 + ww > srcWidth) ww = srcWidth - x0
    if (y0 + hh > srcHeight) hh = srcHeight - y0
    ww = ww and 1.inv()                          // чётная ширина
    hh = hh and 1.inv()                          // чётная высота
    if (ww < 2 || hh < 2) return null
    return CropRect(x0, y0, ww, hh)
}

/**
 * Битрейт по разрешению/FPS/кодеку: база на 25 кадров, пропорционально FPS,
 * для HEVC — множитель 0.7.
 */
fun suggestBitrate(width: Int, height: Int, fps: Int, hevc: Boolean): Int {
    val px = width.toLong() * height
    val base = when {
        px >= 4_800_000L -> 16_000_000   // от 4К - 16 Мбит на 25 кадрах
        px >= 1_440_000L -> 8_000_000
        else -> 4_000_000
    }
    // For example, 1920×1080 is 2,073,600 px, so the base is 8 Mbit. At 50 fps with HEVC that
    // gives 8M·2·0.7 = 11.2 Mbit.
    val fpsN = base * (fps / 25.0) * (if (hevc) 0.7 else 1.0)
    return fpsN.toInt().coerceIn(1_500_000, 45_000_000)
}

/**
 * Приводит target_bitrate NDI к битам в секунду. Значения от 2_000_000 считаются
 * уже битами в секунду; меньшие — байтами на кадр (домножаем на 8·fps).
 * Результат вне 800_000…80_000_000, как и неположительные входы, даёт null.
 */
fun interpretNdiTarget(raw: Int, fps: Int): Int? {
    if (raw <= 0 || fps <= 0) return null
    // Smaller values count as bytes per frame. For example, 50,000 at 25 fps gives 10,000,000 bps.
    val bps = if (raw >= 2_000_000) raw else raw * 8 * fps
    return bps.takeIf { it in 800_000..80_000_000 }
}

/* ============================
 * NDI — источник в сети
 * ============================ */

/**
 * Дефолтное имя источника в сети, если оператор не задал своё. Модель нормализуем
 * (blank→"Android") и добавляем к названию приложения.
 */
fun defaultNdiSourceName(model: String): String {
    val m = model.trim().ifBlank { "Android" }
    return "Example Camera $m"
}

/** Имя, под которым реально публикуется источник: явно заданное оператором или авто-имя из модели. */
fun effectiveSourceName(stored: String, model: String): String =
    stored.trim().ifBlank { defaultNdiSourceName(model) }

/**
 * Русское множественное число для числа приёмников NDI в сети:
 * 5/11/12 приёмников (many), 1/21 приёмник (one), 2/34/23 приёмника (few),
 * 0 и меньше — «нет приёмников». Пример: receiversLabel(3) -> "3 приёмника".
 */
fun receiversLabel(count: Int): String {
    if (count <= 0) return "нет приёмников"
    // Checking mod100 first sends 11–14 and 111–114 to the plural form even though mod10 is 1–4.
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> "приёмников" // исключения на "-надцать" точно идут в много
        mod10 == 1 -> "приёмник"
        mod10 in 2..4 -> "приёмника"
        else -> "приёмников"
    }
    return "$count $word"
}

/* ============================
 * Форматтеры
 * ============================ */

/**
 * Читаемый счетчик прошедшего времени "ч:мм:сс" или "мм:сс" (без часов).
 * Например, 90000 мс → "01:30".
 */
fun formatElapsed(ms: Long): String {
    // Negative input shows as 00:00, and partial seconds are truncated.
    val total = (ms.coerceAtLeast(0L) / 1000L).toInt()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** Сводка настроек камеры для бейджа: "4K · 25 · 16:9". */
fun formatBadge(resolution: ResolutionOption, fps: Int, aspect: AspectMode): String =
    "${resolution.label} · $fps · ${aspect.label}"

/**
 * AudioSpecificConfig для AAC-LC: индекс частоты (по умолчанию 48 кГц) и
 * число каналов (1 или 2).
 */
fun audioSpecificConfig(sampleRate: Int, channels: Int): ByteArray {
    val index = when (sampleRate) {
        96000 -> 0
        88200 -> 1
        64000 -> 2
        44100 -> 4
        32000 -> 5
        24000 -> 6
        22050 -> 7
        16000 -> 8
        else -> 3
    }
    val channel = channels.coerceIn(1, 2)
    // Bits are packed as 5 bits of object type (2), 4 bits of frequency index and 4 bits of
    // channel count. At 48 kHz (index 3) in stereo this gives 0x11 0x90.
    val byte1 = (index shr 1) or 0x10          // AOT 2 (AAC-LC) в старших битах
    val byte2 = ((index and 1) shl 7) or (channel shl 3)
    return byteArrayOf(byte1.toByte(), byte2.toByte())
}

/**
 * Копирует плотно упакованный YUV 4:2:0 в буфер кодера с шагом строки [stride]
 * и высотой плоскости [sliceHeight]: NV12 (чередующийся UV) или I420 (отдельные U и V).
 * Возвращает число занятых байт или -1, если размеры не подходят.
 */
fun copyPackedToStrided(
    src: ByteArray,
    width: Int,
    height: Int,
    dst: ByteArray,
    stride: Int,
    sliceHeight: Int,
    nv12: Boolean,
): Int {
    if (width < 2 || height < 2 || stride < width || sliceHeight < height) return -1
    val ySize = width * height
    // The source must hold Y plus a quarter-size U and V. A 4×2 frame needs 8 + 4 = 12 bytes.
    if (src.size < ySize + ySize / 2) return -1
    for (row in 0 until height) {
        val dstPos = row * stride
        if (dstPos + width > dst.size) return -1
        System.arraycopy(src, row * width, dst, dstPos, width)
    }
    if (nv12) {
        val uvRows = height / 2
        // The NV12 chroma plane starts after sliceHeight rows of stride, not right after the luma
        // bytes. Each of the height/2 rows holds width bytes of interleaved U and V samples.
        val uvBase = stride * sliceHeight
        for (row in 0 until uvRows) {
            val dstPos = uvBase + row * stride
            if (dstPos + width > dst.size) return -1
            System.arraycopy(src, ySize + row * width, dst, dstPos, width)
        }
        return uvBase + uvRows * stride
    }
    val chromaWidth = width / 2
    val chromaHeight = height / 2
    val chromaStride = stride / 2
    val uSrc = ySize
    val vSrc = ySize + chromaWidth * chromaHeight
    val uBase = stride * sliceHeight
    // In I420, V starts sliceHeight/2 rows of chromaStride after U. For example, stride 1920 and
    // sliceHeight 1088 give uBase 2,088,960 and vBase 2,088,960 + 544·960.
    val vBase = uBase + sliceHeight / 2 * chromaStride
    for (row in 0 until chromaHeight) {
        if (vBase + row * chromaStride + chromaWidth > dst.size) return -1
        System.arraycopy(src, uSrc + row * chromaWidth, dst, uBase + row * chromaStride, chromaWidth)
        System.arraycopy(src, vSrc + row * chromaWidth, dst, vBase + row * chromaStride, chromaWidth)
    }
    return vBase + chromaHeight * chromaStride
}

/**
 * PCM16 с чередованием каналов → планарный float (little-endian), по плоскости
 * на канал. null, если каналов нет или не набралось ни одного сэмпла.
 */
fun pcm16InterleavedToPlanar(pcm: ByteArray, size: Int, channels: Int): PlanarAudio? {
    if (channels <= 0) return null
    val frameBytes = channels * 2
    // Trailing bytes that don't make a whole frame across all channels are dropped.
    val samples = size / frameBytes
    if (samples <= 0) return null
    val stride = samples * 4
    val out = ByteArray(stride * channels)
    val buffer = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
    for (channel in 0 until channels) {
        // Each channel's floats form one contiguous plane of samples·4 bytes.
        buffer.position(channel * stride)
        for (sample in 0 until samples) {
            val offset = (sample * channels + channel) * 2
            // The low byte is masked to stop sign extension, and the high byte carries the sign.
            // toShort then restores the signed 16-bit value, so the result lies in [-1, 1).
            val packed = (pcm[offset].toInt() and 0xff) or (pcm[offset + 1].toInt() shl 8)
            buffer.putFloat(packed.toShort() / 32768f)
        }
    }
    return PlanarAudio(out, samples, stride)
}

/** Пиковый уровень PCM16 в dBFS; тишина — -96. */
fun pcm16PeakDbfs(pcm: ByteArray, size: Int): Float {
    // An odd trailing byte is ignored.
    val limit = size and 1.inv()
    var peak = 0
    var index = 0
    while (index + 1 < limit) {
        val packed = (pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)
        // -32768 gives amplitude 32768, which is exactly 0 dBFS.
        val amplitude = abs(packed.toShort().toInt())
        if (amplitude > peak) peak = amplitude
        index += 2
    }
    // Silence returns a fixed floor instead of log10(0), which would be negative infinity.
    if (peak <= 0) return -96f
    return (log10(peak / 32768.0) * 20.0).toFloat()
}

/**
 * Thresholds are checked from loudest down, so exactly -6 dBFS is RED.
 */
fun meterZone(dbfs: Float): MeterZone = when {
    dbfs >= METER_RED_DB -> MeterZone.RED
    dbfs >= METER_YELLOW_DB -> MeterZone.YELLOW
    else -> MeterZone.GREEN
}

/** Доля заполнения индикатора: [floor] → 0, 0 dBFS → 1. */
fun meterFraction(dbfs: Float, floor: Float = METER_FLOOR_DB): Float {
    if (floor >= 0f) return 0f
    // With floor -60, a level of -30 dBFS fills half the meter.
    return ((dbfs - floor) / (0f - floor)).coerceIn(0f, 1f)
}

fun formatDbfs(dbfs: Float): String {
    // The value is clamped to [floor, 0]. toInt truncates toward zero, so -6.7 shows as "-6 dB".
    val shown = if (dbfs < METER_FLOOR_DB) METER_FLOOR_DB else dbfs.coerceAtMost(0f)
    return "${shown.toInt()} dB"
}

/**
 * Удержание пика: новый пик держится [holdMs], затем спадает на 18 dB в секунду,
 * но не ниже текущего уровня.
 */
fun stepPeak(state: PeakHold, sample: Float, nowMs: Long, holdMs: Long = 1400L): PeakHold {
    val level = sample.coerceAtMost(0f)
    // A level equal to or above the held peak restarts the hold window.
    if (level >= state.db) return PeakHold(level, nowMs + holdMs, nowMs)
    // During the hold, updatedAtMs still advances, so decay is measured from the previous call.
    // For example, a step 100 ms after the hold ends lowers a held peak by 1.8 dB.
    if (nowMs < state.holdUntilMs) return state.copy(updatedAtMs = nowMs)
    val elapsed = (nowMs - state.updatedAtMs).coerceAtLeast(0L) / 1000f
    val decayed = (state.db - 18f * elapsed).coerceAtLeast(level)
    return PeakHold(decayed, state.holdUntilMs, nowMs)
}

/**
 * Окно «картинка в картинке» в углу кадра: доля ширины кадра 0.16…0.5, пропорции
 * кадра, все координаты и размеры чётные. null для кадра меньше 32 пикселей.
 */
fun pipWindow(frameW: Int, frameH: Int, fraction: Float, corner: PipCorner, margin: Int = 16): PipWindow? {
    if (frameW < 32 || frameH < 32) return null
    val frac = fraction.coerceIn(0.16f, 0.5f)
    var width = (frameW * frac).toInt() and 1.inv()
    // Height follows the frame's proportions, computed in Long to avoid overflow. At 1920×1080
    // with 0.25 this gives 480×270.
    var height = (width.toLong() * frameH / frameW).toInt() and 1.inv()
    width = width.coerceIn(32, (frameW - 4) and 1.inv())
    height = height.coerceIn(32, (frameH - 4) and 1.inv())
    val inset = margin.coerceAtLeast(0) and 1.inv()
    val maxX = (frameW - width) and 1.inv()
    val maxY = (frameH - height) and 1.inv()
    val rawX = when (corner) {
        PipCorner.TOP_LEFT, PipCorner.BOTTOM_LEFT -> inset
        // For example, TOP_RIGHT at 1920 wide with width 480 and inset 16 gives x = 1424.
        PipCorner.TOP_RIGHT, PipCorner.BOTTOM_RIGHT -> frameW - inset - width
    }
    val rawY = when (corner) {
        PipCorner.TOP_LEFT, PipCorner.TOP_RIGHT -> inset
        PipCorner.BOTTOM_LEFT, PipCorner.BOTTOM_RIGHT -> frameH - inset - height
    }
    // Masking keeps the offset even, and the clamp pulls a negative or overflowing position back
    // inside the frame.
    val x = (rawX and 1.inv()).coerceIn(0, maxX)
    val y = (rawY and 1.inv()).coerceIn(0, maxY)
    return PipWindow(x, y, width, height)
}

/**
 * Для ключевого кадра ставит [extra] (параметры кодека) перед кадром,
 * если кадр ещё не начинается с них.
 */
fun hxAccessUnit(frame: ByteArray, extra: ByteArray, key: Boolean): ByteArray {
    // Non-key frames and empty extra return the same array, not a copy.
    if (!key || extra.isEmpty()) return frame
    // A frame shorter than extra cannot already start with it, so it always gets the prefix.
    if (frame.size >= extra.size) {
        var same = true
        for (index in extra.indices) {
            if (frame[index] != extra[index]) {
                same = false
                break
            }
        }
        if (same) return frame
    }
    val out = ByteArray(extra.size + frame.size)
    extra.copyInto(out)
    frame.copyInto(out, extra.size)
    return out
}
