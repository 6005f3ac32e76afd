package com.id.doom

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class WadManager(private val context: Context) {

    companion object {
        private const val PREF_NAME = "doom_wad_prefs"
        private const val KEY_ACTIVE_WAD = "active_wad_name"
        private const val DEFAULT_WAD = "doom1.wad"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Retrieve the private directory where the full game IWADs are stored.
     */
    fun getWadDirectory(): File {
        val dir = File(context.filesDir, "wads")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Retrieve the private directory where the game saves are stored.
     */
    fun getSaveDirectory(): File {
        val dir = File(context.filesDir, "saves")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Performs tear-safe header validation and lump directory integrity inspection on WAD files.
     */
    fun isValidWadFile(file: File): Boolean {
        if (!file.exists() || !file.isFile) return false
        val fileLength = file.length()
        if (fileLength < 12) return false

        return try {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(12)
                raf.readFully(header)
                val id = String(header, 0, 4, Charsets.US_ASCII)
                if (id != "IWAD") {
                    Log.w("WadManager", "File ${file.name} is not an IWAD (magic: '$id')")
                    // Returning from inside `use` still closes the file before the function exits.
                    return false
                }

                val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                val numLumps = buf.getInt(4)
                val infoTableOfs = buf.getInt(8)

                // These bounds also cap the directory buffer allocated below at 800,000 bytes,
                // whatever count the file claims.
                if (numLumps < 50 || numLumps > 50_000) {
                    Log.w("WadManager", "File ${file.name} invalid lump count: $numLumps")
                    return false
                }
                // The directory must start after the 12-byte header ("IWAD", lump count, directory
                // offset).
                if (infoTableOfs < 12) {
                    Log.w("WadManager", "File ${file.name} invalid directory offset: $infoTableOfs")
                    return false
                }
                // Widened to Long so the offset plus directory size cannot overflow Int. With at
                // most 50,000 lumps this is at most 800,000 bytes.
                val dirBytes = numLumps.toLong() * 16L
                if (infoTableOfs.toLong() + dirBytes > fileLength) {
                    Log.w("WadManager", "File ${file.name} directory extends beyond EOF: ${infoTableOfs + dirBytes} > $fileLength")
                    return false
                }

                // Read directory to inspect index and validate all lumps are safely inside EOF
                raf.seek(infoTableOfs.toLong())
                // This cannot overflow because numLumps is already limited to 50..50,000. The EOF
                // check above guarantees readFully has enough bytes.
                val dirBuffer = ByteArray(numLumps * 16)
                raf.readFully(dirBuffer)
                val dirWrap = ByteBuffer.wrap(dirBuffer).order(ByteOrder.LITTLE_ENDIAN)

                var hasPlaypal = false
                var hasColormap = false
                var hasPnames = false
                var hasMap = false

                for (i in 0 until numLumps) {
                    val entryOffset = i * 16
                    // Masking reads the position and size as unsigned 32-bit values, so a negative
                    // int becomes a large value and fails the EOF check below instead of passing
                    // it.
                    val lumpPos = dirWrap.getInt(entryOffset).toLong() and 0xFFFFFFFFL
                    val lumpSize = dirWrap.getInt(entryOffset + 4).toLong() and 0xFFFFFFFFL

                    // The sum is done in Long, so two sizes near 4 GiB cannot wrap. A zero-size
                    // lump passes as long as its position is at or before EOF.
                    if (lumpPos + lumpSize > fileLength) {
                        Log.w("WadManager", "File ${file.name} lump $i ($lumpPos + $lumpSize) extends beyond EOF ($fileLength)")
                        return false
                    }

                    // Extract ASCII lump name padded with trailing nulls
                    val nameBytes = dirBuffer.copyOfRange(entryOffset + 8, entryOffset + 16)
                    // Names are 8 bytes, null-padded. A name that fills all 8 bytes has no
                    // terminator, so the whole array is used.
                    val nullTermIndex = nameBytes.indexOf(0.toByte())
                    val name = if (nullTermIndex >= 0) {
                        String(nameBytes, 0, nullTermIndex, Charsets.US_ASCII).trim()
                    } else {
                        String(nameBytes, Charsets.US_ASCII).trim()
                    }.uppercase()

                    when (name) {
                        "PLAYPAL" -> hasPlaypal = true
                        "COLORMAP" -> hasColormap = true
                        "PNAMES" -> hasPnames = true
                        "E1M1", "MAP01" -> hasMap = true
                    }
                }

                if (!hasPlaypal || !hasColormap || !hasPnames || !hasMap) {
                    Log.w("WadManager", "File ${file.name} missing essential base resources: PLAYPAL=$hasPlaypal, COLORMAP=$hasColormap, PNAMES=$hasPnames, MAP=$hasMap")
                    return false
                }
            }
            true
        } catch (e: Exception) {
            Log.e("WadManager", "Error validating WAD file ${file.name}", e)
            false
        }
    }

    /**
     * Re-extracts the bundled default doom1.wad from assets, overwriting any potentially 
     * stripped or corrupted files in internal storage.
     */
    fun forceRestoreDefaultWad(): String {
        val defaultFile = File(getWadDirectory(), DEFAULT_WAD)
        if (defaultFile.exists()) {
            defaultFile.delete()
        }
        // Asset or I/O errors are not caught here; they propagate to the caller.
        context.assets.open("wads/$DEFAULT_WAD").use { input ->
            FileOutputStream(defaultFile).use { output ->
                input.copyTo(output)
            }
        }
        // This overrides any custom WAD that was selected.
        setActiveWadName(DEFAULT_WAD)
        Log.i("WadManager", "Force-restored clean bundled $DEFAULT_WAD (${defaultFile.length()} bytes)")
        return defaultFile.absolutePath
    }

    /**
     * Automatically checks if doom1.wad exists and is valid. If not, extracts it from assets.
     * Returns the absolute path of the active WAD file to load.
     */
    fun setupDefaultWad(): String {
        val defaultFile = File(getWadDirectory(), DEFAULT_WAD)
        
        // Extract default if missing or invalid
        if (!defaultFile.exists() || !isValidWadFile(defaultFile)) {
            Log.i("WadManager", "Extracting bundled $DEFAULT_WAD from assets...")
            if (defaultFile.exists()) {
                defaultFile.delete()
            }
            context.assets.open("wads/$DEFAULT_WAD").use { input ->
                FileOutputStream(defaultFile).use { output ->
                    input.copyTo(output)
                }
            }
            Log.i("WadManager", "Extracted $DEFAULT_WAD (${defaultFile.length()} bytes)")
        }

        // Determine which file to return as active
        val activeName = prefs.getString(KEY_ACTIVE_WAD, DEFAULT_WAD) ?: DEFAULT_WAD
        val activeFile = File(getWadDirectory(), activeName)
        
        // Return custom active file if it exists and is a valid WAD file
        if (activeFile.exists() && isValidWadFile(activeFile)) {
            return activeFile.absolutePath
        }

        // If active custom WAD is missing or invalid (tear-safe fallback), reset to default
        Log.w("WadManager", "Active WAD '$activeName' is invalid or missing essential resources, reverting to $DEFAULT_WAD")
        // The stored name is reset so later getActiveWadName calls agree with the returned path.
        setActiveWadName(DEFAULT_WAD)
        return defaultFile.absolutePath
    }

    fun getActiveWadName(): String {
        return prefs.getString(KEY_ACTIVE_WAD, DEFAULT_WAD) ?: DEFAULT_WAD
    }

    fun setActiveWadName(fileName: String) {
        prefs.edit().putString(KEY_ACTIVE_WAD, fileName).apply()
    }

    /**
     * List all installed .wad files in storage that pass tear-safe validation.
     */
    fun listInstalledWads(): List<File> {
        // listFiles returns null if the directory cannot be read; this becomes an empty list. Each
        // candidate's full lump directory is read during filtering.
        val files = getWadDirectory().listFiles { file ->
            file.isFile && file.name.endsWith(".wad", ignoreCase = true) && isValidWadFile(file)
        }
        return files?.sortedBy { it.name.lowercase() } ?: emptyList()
    }

    /**
     * Directly copies custom IWAD file from system picker URI to internal wads dir safely,
     * validates the header/directory structural integrity, and atomically installs it.
     */
    fun importCustomWad(uri: Uri, displayName: String): String? {
        // Every character outside [a-zA-Z0-9._-] becomes '_', then edge underscores are stripped.
        // For example, "My Doom (v2).WAD" becomes "My_Doom__v2_.WAD", which keeps its extension.
        val safeName = displayName.replace(Regex("[^a-zA-Z0-9._-]"), "_").trim('_')
        val finalName = if (safeName.endsWith(".wad", ignoreCase = true)) safeName else "$safeName.wad"
        
        // Ensure we don't overwrite our default doom1.wad by accident
        val cleanName = if (finalName.equals(DEFAULT_WAD, ignoreCase = true)) "custom_$DEFAULT_WAD" else finalName
        // The ".tmp" suffix keeps a partial copy out of listInstalledWads, which only accepts
        // names ending in ".wad".
        val tmpFile = File(getWadDirectory(), "$cleanName.tmp")
        val destFile = File(getWadDirectory(), cleanName)

        return try {
            if (tmpFile.exists()) tmpFile.delete()
            
            // Safely open input stream and copy to temporary file
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmpFile).use { output ->
                    input.copyTo(output)
                }
            } ?: run {
                Log.e("WadManager", "Failed to open input stream for $uri")
                // This is a non-local return: the function returns null and skips validation and
                // the move.
                return null
            }

            // Pre-check structural integrity before overwriting active WAD
            if (!isValidWadFile(tmpFile)) {
                Log.e("WadManager", "Imported file $displayName is not a valid DOOM IWAD. Deleting temporary file.")
                tmpFile.delete()
                return null
            }

            // Atomically move into place
            try {
                // The temp file sits in the same directory, so the move is a rename. The
                // destination is never seen half-written.
                Files.move(tmpFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // If an atomic move is unavailable, the file is still replaced, but without the
                // atomic guarantee.
                Files.move(tmpFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }

            setActiveWadName(destFile.name)
            Log.i("WadManager", "Successfully imported and validated custom IWAD: ${destFile.absolutePath}")
            destFile.absolutePath
        } catch (e: Exception) {
            Log.e("WadManager", "Failed to import custom WAD: $displayName", e)
            // The temp file is removed on any failure, including a failed move.
            if (tmpFile.exists()) tmpFile.delete()
            null
        }
    }

    /**
     * Represents a single non-empty save slot found in one of the quarantine buckets.
     */
    data class QuarantinedSaveSlot(
        val file: File,
        val sourceBucket: String,    // bucket label, e.g. "v1.3.3 (doom.wad)"
        val slotIndex: Int,
        val description: String
    )

    /**
     * Read the first ≤24 bytes of a save file as the embedded ASCII Doom save description.
     * Returns "Saved Game" when the description cannot be parsed.
     */
    private fun readSaveDescription(file: File): String {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val buf = ByteArray(minOf(24, raf.length().toInt()))
                if (buf.isEmpty()) return "Saved Game"
                raf.readFully(buf)
                val nullIdx = buf.indexOf(0.toByte())
                // The description ends at the first null byte, or spans all bytes read if there is
                // none.
                val raw = if (nullIdx >= 0) String(buf, 0, nullIdx, Charsets.US_ASCII) else String(buf, Charsets.US_ASCII)
                raw.trim().takeIf { it.isNotBlank() } ?: "Saved Game"
            }
        } catch (_: Exception) {
            "Saved Game"
        }
    }

    /**
     * Scan both quarantine folders and return every save slot of at least 24 bytes found
     * across slots 0–5 in both buckets.
     */
    fun listQuarantinedSaves(): List<QuarantinedSaveSlot> {
        val saveTopDir = File(getSaveDirectory(), "savegames")
        val buckets = listOf("_recovered_v133" to "v1.3.3 (doom.wad)", "_recovered_pre133" to "pre-v1.3.3 (.savegame)")
        val result = mutableListOf<QuarantinedSaveSlot>()
        for ((dirName, label) in buckets) {
            val dir = File(saveTopDir, dirName)
            if (!dir.exists() || !dir.isDirectory) continue
            // Only slots 0 through 5 are scanned. Other files in the bucket are ignored.
            for (slot in 0..5) {
                val f = File(dir, "doomsav$slot.dsg")
                // Files shorter than 24 bytes are skipped as empty slots.
                if (f.exists() && f.isFile && f.length() >= 24L) {
                    result += QuarantinedSaveSlot(
                        file = f,
                        sourceBucket = label,
                        slotIndex = slot,
                        description = readSaveDescription(f)
                    )
                }
            }
        }
        return result
    }

    /**
     * Return the target save file path for [wadName] + [slotIndex], creating directories as needed.
     */
    fun getTargetSaveFile(wadName: String, slotIndex: Int): File {
        val wadSaveDir = File(File(getSaveDirectory(), "savegames"), wadName)
        if (!wadSaveDir.exists()) wadSaveDir.mkdirs()
        return File(wadSaveDir, "doomsav$slotIndex.dsg")
    }

    /**
     * Copy [item] atomically into the target WAD slot.
     * If [backupExisting] is true and the slot already has a save, it is
     * copied to a timestamped .bak file before overwriting.
     */
    fun restoreQuarantinedSave(
        item: QuarantinedSaveSlot,
        targetWadName: String,
        targetSlotIndex: Int,
        backupExisting: Boolean
    ): Boolean {
        return try {
            val wadSaveDir = File(File(getSaveDirectory(), "savegames"), targetWadName)
            if (!wadSaveDir.exists()) wadSaveDir.mkdirs()
            val destFile = File(wadSaveDir, "doomsav$targetSlotIndex.dsg")

            if (destFile.exists() && backupExisting) {
                // The millisecond timestamp keeps repeated backups of the same slot from
                // overwriting each other. The name never matches the doomsav<N>.dsg pattern.
                val backupFile = File(wadSaveDir, "doomsav$targetSlotIndex.bak_${System.currentTimeMillis()}.dsg")
                Files.copy(destFile.toPath(), backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }

            // Atomic copy-then-rename to prevent half-writes on interruption.
            val tmpFile = File(wadSaveDir, "doomsav$targetSlotIndex.dsg.tmp")
            Files.copy(item.file.toPath(), tmpFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING)
            try {
                Files.move(tmpFile.toPath(), destFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmpFile.toPath(), destFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }
            Log.i("WadManager", "Restored ${item.file.name} (${item.sourceBucket}) -> $targetWadName/doomsav${targetSlotIndex}.dsg")
            true
        } catch (e: Exception) {
            Log.e("WadManager", "Failed to restore quarantined save", e)
            false
        }
    }

    /**
     * Export [saveFile] to a user-chosen SAF [destUri].
     * Returns true on success, false on failure.
     */
    fun exportSaveToUri(saveFile: File, destUri: Uri): Boolean {
        return try {
            context.contentResolver.openOutputStream(destUri)?.use { out ->
                saveFile.inputStream().use { inp ->
                    inp.copyTo(out)
                }
                // True only when the output stream opened and the copy finished. A null stream
                // yields false.
                true
            } ?: false
        } catch (e: Exception) {
            Log.e("WadManager", "Failed to export save ${saveFile.name} to $destUri", e)
            false
        }
    }
}
