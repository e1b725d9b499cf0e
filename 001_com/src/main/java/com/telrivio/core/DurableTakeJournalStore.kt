package com.telrivio.core

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Durable on-disk store for take journals, deletion intents and clip cleanup
 * receipts, with one journal per active take.
 */
class DurableTakeJournalStore(
    private val root: File,
    private val queueCapacity: Int = 128, // at least two seconds of 50 Hz PCM
    private val checkpointBytes: Long = 256 * 1024,
    private val checkpointMillis: Long = 1_000,
    private val osFreeSpaceMarginBytes: Long = 64L shl 20,
    private val beforeWriterDrain: (() -> Unit)? = null,
    private val beforeDeletionIntentForce: (() -> Unit)? = null,
    private val beforeControlPublish: (() -> Unit)? = null
) {
    private val activeReservations = ConcurrentHashMap<String, Long>()
    private val activeJournals = ConcurrentHashMap<String, ActiveTakeJournal>()

    init {
        require(queueCapacity >= 4)
        require(checkpointBytes > 0)
        // The upper bound keeps an unforced window to at most one second of capture.
        require(checkpointMillis in 1..1_000) {
            "checkpoint must be forced at least once per second"
        }
        require(osFreeSpaceMarginBytes >= 0)
    }

    /** Ten percent of the volume, capped at one GiB; one GiB when the size is unknown. */
    val unresolvedBudgetBytes: Long
        get() = minOf(ONE_GIB, (volumeRoot().totalSpace / 10).takeIf { it > 0 } ?: ONE_GIB)

    /** Usable space on the journal volume minus the OS free-space margin. */
    val liveAvailableCapacityBytes: Long
        get() = volumeRoot().usableSpace.minus(osFreeSpaceMarginBytes).coerceAtLeast(0)

    /** Prepares the handoff and starts its writer. */
    fun begin(
        manifest: DurableTakeManifest,
        maximumExpectedBytes: Long,
        declaredCallbackCadenceHz: Int = 50,
        integrity: CaptureIntegrity = CaptureIntegrity(),
        onState: (DurableTakeState, String) -> Unit = { _, _ -> }
    ): ActiveTakeJournal =
        prepareHandoff(
            manifest, maximumExpectedBytes, declaredCallbackCadenceHz, integrity, onState
        ).also { it.start() }

    /** Registers the reservation and creates the take's journal without starting it. */
    fun prepareHandoff(
        manifest: DurableTakeManifest,
        maximumExpectedBytes: Long,
        declaredCallbackCadenceHz: Int = 50,
        integrity: CaptureIntegrity = CaptureIntegrity(),
        onState: (DurableTakeState, String) -> Unit = { _, _ -> }
    ): ActiveTakeJournal {
        require(maximumExpectedBytes > 0)
        require(declaredCallbackCadenceHz > 0)
        // At the default 50 Hz this needs 100 frames, which fits the default 128. At 100 Hz it
        // needs 200 frames and the call fails.
        val minimumQueue = declaredCallbackCadenceHz * MIN_HANDOFF_SECONDS
        require(queueCapacity >= minimumQueue) {
            "journal queue holds $queueCapacity frames, below 2s at " +
                "${declaredCallbackCadenceHz}Hz"
        }
        require(TakeDurabilityPolicy.isEligible(manifest.mode)) {
            "${manifest.mode} takes are intentionally ephemeral"
        }
        // The reservation is registered before the journal exists, so budget checks made meanwhile
        // already count this take.
        activeReservations[manifest.takeId] = maximumExpectedBytes
        val journal = ActiveTakeJournal(
            store = this,
            initial = manifest,
            maximumExpectedBytes = maximumExpectedBytes,
            integrity = integrity,
            onState = { state, error -> onState(state, error.orEmpty()) },
            queueCapacity = queueCapacity,
            checkpointBytes = checkpointBytes,
            checkpointNanos = TimeUnit.MILLISECONDS.toNanos(checkpointMillis)
        )
        activeJournals[manifest.takeId] = journal
        return journal
    }

    /** Returns sealed and interrupted inactive takes with authenticated PCM. */
    fun recoverable(ownerUserId: String, sessionGeneration: Long): List<RecoveredTake> {
        replayPendingDeletions()
        if (!root.isDirectory) return emptyList()
        return root.listFiles().orEmpty().asSequence().filter { it.isDirectory }
            .filter { it.name != DELETION_LEDGER_DIR }.mapNotNull { dir ->
            val manifest = ManifestFiles.readLatest(dir) ?: return@mapNotNull null
            if (!manifest.isUnresolved || !manifest.isOwnedBy(ownerUserId, sessionGeneration)) {
                return@mapNotNull null
            }
            if (manifest.state == DurableTakeState.DURABILITY_FAILED) return@mapNotNull null
            val committed = JournalCodec.scanCommitted(
                File(dir, JOURNAL_FILE),
                manifest.journalBytes,
                !activeReservations.containsKey(manifest.takeId)
            ) ?: return@mapNotNull null
            if (!JournalValidator.isRecoverable(committed.records, manifest)) {
                return@mapNotNull null
            }
            val recovered = RecoveredTake(dir, manifest, committed.records)
            recovered.takeIf { recovered.verifySeal() }
        }.sortedBy { it.manifest.createdAtEpochMs }.toList()
    }

    fun recover(takeId: String, ownerUserId: String, sessionGeneration: Long): RecoveredTake? =
        recoverable(ownerUserId, sessionGeneration).firstOrNull { it.manifest.takeId == takeId }

    fun isActiveTake(takeId: String): Boolean = activeReservations.containsKey(takeId)

    /**
     * Converts an interrupted capture into a sealed local take: appends a stop
     * intent when missing and a seal over the reconstructed PCM, fsyncs the
     * journal and records the take as RECORDED_LOCAL.
     */
    @Synchronized
    fun finalizeInterruptedCapture(takeId: String, owner: DurableTakeOwner): RecoveredTake? {
        require(!activeReservations.containsKey(takeId)) { "active take cannot be recovered" }
        val dir = takeDir(takeId)
        var manifest = ManifestFiles.readLatest(dir) ?: return null
        require(manifest.owner == owner) { "interrupted take owner/session generation mismatch" }
        // A take that is already sealed is returned through the normal recovery path, so a
        // repeated call does not append a second seal.
        if (manifest.state == DurableTakeState.RECORDED_LOCAL) {
            return recover(takeId, owner.userId, owner.sessionGeneration)
        }
        require(manifest.state in setOf(
            DurableTakeState.STARTING, DurableTakeState.RECORDING,
            DurableTakeState.STOPPING
        )) { "take is not an interrupted capture" }
        val journal = File(dir, JOURNAL_FILE)
        val committed = JournalCodec.scanCommitted(
            journal,
            manifest.journalBytes,
            true
        ) ?: return null
        require(JournalValidator.isRecoverable(committed.records, manifest)) {
            "interrupted journal is invalid"
        }
        val pcm = RecoveredTake(dir, manifest, committed.records).reconstructPcm16()
        val hash = MessageDigest.getInstance("SHA-256").digest(pcm)
        // Sequences continue after the highest committed one. With no records this starts at 0.
        // With a maximum of 41, the stop intent gets 42 and the seal gets 43.
        var sequence = (committed.records.maxOfOrNull { it.sequence } ?: -1L) + 1L
        val records = committed.records.toMutableList()
        // The file is opened in append mode, so committed records are kept and the new ones follow
        // them.
        FileOutputStream(journal, true).use { output ->
            if (records.none { it.type == TakeJournalRecordType.STOP_INTENT }) {
                val stop = TakeJournalRecord(
                    TakeJournalRecordType.STOP_INTENT, sequence++, System.nanoTime(),
                    ByteArray(0)
                )
                output.write(JournalCodec.encode(stop))
                records.add(stop)
            }
            val seal = TakeJournalRecord(
                type = TakeJournalRecordType.SEAL,
                sequence = sequence,
                monotonicNanos = System.nanoTime(),
                payload = ByteArrayOutputStream().also { result ->
                    DataOutputStream(result).use {
                        // The seal payload is an 8-byte PCM length, then a 4-byte hash length,
                        // then the hash. For SHA-256 that is 44 bytes in all.
                        it.writeLong(pcm.size.toLong())
                        it.writeInt(hash.size)
                        it.write(hash)
                    }
                }.toByteArray()
            )
            output.write(JournalCodec.encode(seal))
            records.add(seal)
            output.flush()
            // The journal is forced and its directory synced before the manifest is written. The
            // manifest must never claim journal bytes or a seal that are not yet on disk.
            output.channel.force(true)
        }
        forceDirectory(dir)
        manifest = ManifestFiles.writeNext(dir, manifest.copy(
            state = DurableTakeState.RECORDED_LOCAL,
            journalBytes = journal.length(), sealedPcmBytes = pcm.size.toLong(),
            sealedPcmSha256 = hash.joinToString("") { "%02x".format(it.toInt() and 0xff) },
            lastRecordSequence = sequence, lastError = ""
        ))
        // The manifest is already RECORDED_LOCAL here, even when seal verification makes this
        // return null.
        return RecoveredTake(dir, manifest, records).takeIf { it.verifySeal() }
    }

    /** Marks a sealed, verified local take completed. */
    @Synchronized
    fun markCompleted(takeId: String, owner: DurableTakeOwner): Boolean {
        require(!activeReservations.containsKey(takeId)) { "active take cannot be completed" }
        val dir = takeDir(takeId)
        val manifest = ManifestFiles.readLatest(dir) ?: return false
        require(manifest.owner == owner) { "take completion owner/session generation mismatch" }
        if (manifest.state == DurableTakeState.COMPLETED) {
            // Replaying completion is idempotent.
            return true
        }
        require(manifest.state in setOf(
            DurableTakeState.RECORDED_LOCAL,
            DurableTakeState.QUEUED,
            DurableTakeState.TRANSCRIBING,
            DurableTakeState.WAITING_FOR_AUTH,
            DurableTakeState.WAITING_FOR_QUOTA,
            DurableTakeState.RETRYABLE_ERROR
        )) { "take is not eligible for successful completion" }
        val scan = JournalCodec.scanCommitted(
            File(dir, JOURNAL_FILE), manifest.journalBytes, true
        ) ?: return false
        if (!JournalValidator.isRecoverable(scan.records, manifest)) return false
        if (!RecoveredTake(dir, manifest, scan.records).verifySeal()) return false
        ManifestFiles.writeNext(dir, manifest.copy(state = DurableTakeState.COMPLETED, lastError = ""))
        return true
    }

    /** Removes only a successfully completed owner-bound local take. */
    @Synchronized
    fun purgeCompleted(
        takeId: String,
        owner: DurableTakeOwner,
        preparePurge: () -> Boolean = { true }
    ): Boolean {
        require(!activeReservations.containsKey(takeId)) { "active take cannot be purged" }
        val dir = takeDir(takeId)
        // A missing or unreadable manifest counts as purged only when the directory is gone too.
        val manifest = ManifestFiles.readLatest(dir) ?: return !dir.exists()
        require(manifest.owner == owner) { "completed purge owner/session generation mismatch" }
        if (manifest.state != DurableTakeState.COMPLETED) return false
        // The callback runs before anything is deleted. If it returns false, the take stays on
        // disk.
        if (!preparePurge()) return false
        deleteTree(dir)
        // The root is synced so the removed directory entry persists.
        forceDirectory(root)
        return true
    }

    /** Purges every inactive completed take the callback approves; returns how many were removed. */
    fun purgeCompleted(preparePurge: (String, DurableTakeOwner) -> Boolean): Int {
        if (!root.isDirectory) return 0
        var purged = 0
        root.listFiles().orEmpty().filter { it.isDirectory && it.name != DELETION_LEDGER_DIR }.forEach { dir ->
            val manifest = ManifestFiles.readLatest(dir) ?: return@forEach
            if (manifest.state == DurableTakeState.COMPLETED &&
                !activeReservations.containsKey(manifest.takeId)) {
                // A mismatch or I/O failure on one take is not counted and does not stop the rest.
                // The manifest's own owner is passed, so the owner check matches.
                runCatching {
                    purgeCompleted(
                        manifest.takeId, manifest.owner
                    ) { preparePurge(manifest.takeId, manifest.owner) }
                }.onSuccess { if (it) purged++ }
            }
        }
        return purged
    }

    internal fun takeDir(takeId: String): File = File(root, takeId)

    internal fun unresolvedBytes(excludingActive: Boolean = false): Long {
        if (!root.isDirectory) return 0
        return root.listFiles().orEmpty().filter { it.isDirectory }
            .filter { it.name != DELETION_LEDGER_DIR }
            .filter { !excludingActive || !activeReservations.containsKey(it.name) }.sumOf { dir ->
            val manifest = ManifestFiles.readLatest(dir)
            // Directories whose manifest is resolved or unreadable add nothing.
            if (manifest?.isUnresolved == true) {
                directoryBytes(dir)
            } else {
                0L
            }
        }
    }

    @Synchronized
    internal fun reserveOrThrow(takeId: String, maximumExpectedBytes: Long) {
        // Other takes' live reservations are counted here, but this take's own entry is left out,
        // so calling again for an already registered take does not count its bytes twice.
        val pendingReservations = activeReservations.filterKeys { it != takeId }.values.sum()
        // Active directories are left out of the on-disk total because their reservations already
        // stand for them. Example: 600 MiB unresolved plus 300 MiB reserved against a 1 GiB budget
        // leaves 124 MiB, so a 200 MiB request throws.
        val unresolved = unresolvedBytes(excludingActive = true) + pendingReservations
        val budget = unresolvedBudgetBytes
        if (maximumExpectedBytes > budget - unresolved) {
            throw BudgetExceededException(unresolved, maximumExpectedBytes, budget)
        }
        // Besides the budget, the volume itself must hold this reservation plus
        // every other live reservation above the OS free-space margin.
        val available = liveAvailableCapacityBytes
        // Only reservations are subtracted here, because bytes already on disk are already missing
        // from usable space.
        if (maximumExpectedBytes > available - pendingReservations) {
            throw LiveCapacityExceededException(
                pendingReservations, maximumExpectedBytes, available
            )
        }
    }

    internal fun releaseReservation(takeId: String) {
        activeReservations.remove(takeId)
        activeJournals.remove(takeId)
    }

    internal fun awaitWriterDrainTestGate() {
        beforeWriterDrain?.invoke()
    }

    internal fun awaitControlPublishTestGate() {
        beforeControlPublish?.invoke()
    }

    /** Durably records that a take must be deleted, merging its known storage paths. */
    @Synchronized
    internal fun persistDeletionIntent(
        takeId: String,
        owner: DurableTakeOwner,
        reason: String,
        storagePaths: Set<String> = emptySet()
    ) {
        // Test hook invoked before the intent is written.
        beforeDeletionIntentForce?.invoke()
        if (!root.exists() && !root.mkdirs()) throw IOException("cannot create journal root")
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.exists() && !ledger.mkdirs()) throw IOException("cannot create deletion ledger")
        // The intent is first written to the temp file and forced, then renamed over the final
        // file. A crash leaves either the old intent or the new one, never a partial one.
        val file = File(ledger, "$takeId.delete")
        val temp = File(ledger, "$takeId.delete.tmp")
        val existing = file.takeIf { it.isFile }?.let(::readDeletionIntent)
        // Only the user id must match, so a different session generation of the same user can
        // extend the intent.
        require(existing == null || existing.owner.userId == owner.userId) {
            "deletion intent owner mismatch"
        }
        // Paths already in the intent are kept and new ones are lowercased, so repeated calls only
        // add paths.
        val knownPaths = existing?.storagePaths.orEmpty() +
            storagePaths.map { it.lowercase(java.util.Locale.ROOT) }
        // Every path, including earlier ones, must belong to this owner and take, or nothing is
        // written.
        knownPaths.forEach {
            require(DurableClipStoragePath.isOwnedPath(it, owner.userId, takeId))
        }
        FileOutputStream(temp).use {
            it.write(DeletionIntentCodec.encode(
                takeId, owner, reason.take(512), knownPaths
            ))
            it.flush()
            it.channel.force(true)
        }
        atomicReplace(temp, file)
        forceDirectory(ledger)
        forceDirectory(root)
    }

    /** Removes the local copy and, optionally, its pending server instruction. */
    internal fun completeDeletion(takeId: String, clearServerIntent: Boolean = false) {
        val dir = takeDir(takeId)
        if (dir.exists()) deleteTree(dir)
        val ledger = File(root, DELETION_LEDGER_DIR)
        val intent = File(ledger, "$takeId.delete")
        // Without clearServerIntent the intent file stays, so the server-side instruction survives
        // after the local copy is gone.
        if (clearServerIntent && intent.exists() && !intent.delete()) {
            throw IOException("failed to clear deletion intent")
        }
        forceDirectory(ledger)
        forceDirectory(root)
    }

    /** Removes the local copy of every inactive take that has a readable deletion intent. */
    internal fun replayPendingDeletions() {
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.isDirectory) return
        ledger.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".delete") }
            .forEach { file ->
            val intent = readDeletionIntent(file) ?: return@forEach
            // A take with a live reservation keeps its local copy here. Its intent is replayed
            // once the reservation is released.
            if (!activeReservations.containsKey(intent.takeId)) completeDeletion(intent.takeId)
        }
    }

    fun pendingServerDeletions(owner: DurableTakeOwner): List<PendingTakeDeletion> {
        replayPendingDeletions()
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.isDirectory) return emptyList()
        return ledger.listFiles().orEmpty()
            .filter { it.name.endsWith(".delete") }
            .mapNotNull { file ->
                val intent = readDeletionIntent(file) ?: return@mapNotNull null
                if (intent.owner.userId != owner.userId) return@mapNotNull null
                PendingTakeDeletion(
                    intent.takeId,
                    intent.reason,
                    intent.storagePaths + knownClipStoragePaths(intent.takeId, owner)
                )
            }
    }

    @Synchronized
    fun persistClipStorageReceipt(
        takeId: String,
        owner: DurableTakeOwner,
        storagePath: String,
        cleanupAfterEpochMs: Long,
        retainUntilEpochMs: Long = cleanupAfterEpochMs.saturatingAdd(CLIP_RECEIPT_RETENTION_MARGIN_MS),
        drainable: Boolean = false
    ) {
        val canonicalPath = storagePath.lowercase(java.util.Locale.ROOT)
        require(DurableClipStoragePath.isOwnedPath(canonicalPath, owner.userId, takeId)) {
            "clip cleanup receipt crossed an owner or clip boundary"
        }
        require(cleanupAfterEpochMs >= 0 && retainUntilEpochMs >= cleanupAfterEpochMs)
        if (!root.exists() && !root.mkdirs()) throw IOException("cannot create journal root")
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.exists() && !ledger.mkdirs()) throw IOException("cannot create deletion ledger")
        val file = clipReceiptFile(ledger, takeId, canonicalPath)
        val existing = file.takeIf { it.isFile }?.let(::readClipReceipt)
        require(existing == null || existing.owner.userId == owner.userId) {
            "clip receipt owner mismatch"
        }
        // Drainable stays set once set. The first cleanup and retention times win over the new
        // arguments. Marking a receipt drainable resets the replay time to 0, so it is due at
        // once.
        val receipt = ClipStorageReceipt(
            takeId.lowercase(java.util.Locale.ROOT), owner, canonicalPath,
            drainable || existing?.drainable == true,
            existing?.cleanupAfterEpochMs ?: cleanupAfterEpochMs,
            existing?.retainUntilEpochMs ?: retainUntilEpochMs,
            if (drainable) 0L else existing?.nextReplayEpochMs ?: 0L
        )
        val temp = File(ledger, "${file.name}.tmp")
        FileOutputStream(temp).use {
            it.write(ClipStorageReceiptCodec.encode(receipt))
            it.flush()
            it.channel.force(true)
        }
        atomicReplace(temp, file)
        forceDirectory(ledger)
        forceDirectory(root)
    }

    /**
     * Rewrites a clip cleanup receipt with a fresh, non-drainable schedule.
     * Returns false while a deletion intent for the take is pending.
     */
    @Synchronized
    fun rearmClipStorageReceipt(
        takeId: String,
        owner: DurableTakeOwner,
        storagePath: String,
        cleanupAfterEpochMs: Long,
        retainUntilEpochMs: Long = cleanupAfterEpochMs.saturatingAdd(CLIP_RECEIPT_RETENTION_MARGIN_MS)
    ): Boolean {
        val canonicalPath = storagePath.lowercase(java.util.Locale.ROOT)
        require(DurableClipStoragePath.isOwnedPath(canonicalPath, owner.userId, takeId)) {
            "clip receipt rearm crossed an owner or clip boundary"
        }
        require(cleanupAfterEpochMs >= 0 && retainUntilEpochMs >= cleanupAfterEpochMs)
        if (!root.exists() && !root.mkdirs()) throw IOException("cannot create journal root")
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.exists() && !ledger.mkdirs()) throw IOException("cannot create deletion ledger")
        val takeIdKey = takeId.lowercase(java.util.Locale.ROOT)
        // A pending deletion intent takes precedence, and the receipt is left unchanged.
        if (File(ledger, "$takeIdKey.delete").isFile || File(ledger, "$takeId.delete").isFile) return false
        val file = clipReceiptFile(ledger, takeId, canonicalPath)
        val existing = if (file.isFile) {
            // An unreadable receipt throws rather than being silently overwritten.
            readClipReceipt(file) ?: throw IOException("invalid clip cleanup receipt")
        } else {
            null
        }
        require(existing == null || existing.owner.userId == owner.userId) {
            "clip receipt owner mismatch"
        }
        // Unlike persistClipStorageReceipt, this replaces the stored schedule and clears
        // drainable.
        val receipt = ClipStorageReceipt(
            takeId.lowercase(java.util.Locale.ROOT), owner, canonicalPath,
            drainable = false, cleanupAfterEpochMs, retainUntilEpochMs,
            nextReplayEpochMs = 0L
        )
        val temp = File(ledger, "${file.name}.tmp")
        FileOutputStream(temp).use {
            it.write(ClipStorageReceiptCodec.encode(receipt))
            it.flush()
            it.channel.force(true)
        }
        atomicReplace(temp, file)
        forceDirectory(ledger)
        forceDirectory(root)
        return true
    }

    /** Marks every clip receipt of the take drainable. */
    @Synchronized
    fun markClipStorageReceiptsDrainable(
        takeId: String,
        owner: DurableTakeOwner
    ) {
        clipStorageReceipts(takeId, owner).forEach { receipt ->
            persistClipStorageReceipt(
                takeId,
                owner,
                receipt.storagePath,
                receipt.cleanupAfterEpochMs,
                receipt.retainUntilEpochMs,
                drainable = true
            )
        }
    }

    fun knownClipStoragePaths(takeId: String, owner: DurableTakeOwner): Set<String> =
        clipStorageReceipts(takeId, owner).mapTo(linkedSetOf()) { it.storagePath }

    fun pendingClipStorageCleanups(owner: DurableTakeOwner): List<PendingClipStorageCleanup> {
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.isDirectory) return emptyList()
        val now = System.currentTimeMillis()
        return ledger.listFiles().orEmpty().filter { it.name.endsWith(CLIP_RECEIPT_SUFFIX) }
            .mapNotNull { file ->
                val receipt = readClipReceipt(file) ?: return@mapNotNull null
                // A receipt is due when it is drainable or its cleanup time has passed, and its
                // replay time has passed too.
                if (receipt.owner.userId != owner.userId ||
                    !((receipt.drainable || receipt.cleanupAfterEpochMs <= now) &&
                        receipt.nextReplayEpochMs <= now)
                ) return@mapNotNull null
                PendingClipStorageCleanup(
                    receipt.takeId, receipt.storagePath, receipt.cleanupAfterEpochMs,
                    receipt.retainUntilEpochMs, receipt.drainable
                )
            }.sortedWith(compareBy({ it.takeId }, { it.storagePath }))
    }

    fun nextClipStorageCleanupAt(
        owner: DurableTakeOwner,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long? {
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.isDirectory) return null
        return ledger.listFiles().orEmpty().asSequence()
            .filter { it.name.endsWith(CLIP_RECEIPT_SUFFIX) }
            .mapNotNull(::readClipReceipt)
            .filter { it.owner.userId == owner.userId }
            .map {
                val due = if (it.drainable) it.nextReplayEpochMs else maxOf(it.cleanupAfterEpochMs, it.nextReplayEpochMs)
                // Overdue receipts report now, never a past time.
                maxOf(nowEpochMs, due)
            }
            .minOrNull()
    }

    @Synchronized
    fun adoptClipStorageReceipt(takeId: String, owner: DurableTakeOwner, storagePath: String) {
        val ledger = File(root, DELETION_LEDGER_DIR)
        val canonical = storagePath.lowercase(java.util.Locale.ROOT)
        require(DurableClipStoragePath.isOwnedPath(canonical, owner.userId, takeId))
        val file = clipReceiptFile(ledger, takeId, canonical)
        val receipt = file.takeIf { it.isFile }?.let(::readClipReceipt) ?: return
        require(receipt.owner.userId == owner.userId) { "clip receipt adoption owner mismatch" }
        // A false result when the file is already gone still throws here.
        if (!file.delete()) throw IOException("failed to adopt clip cleanup receipt")
        forceDirectory(ledger)
    }

    @Synchronized
    fun acknowledgeClipStorageCleanup(
        takeId: String,
        owner: DurableTakeOwner,
        storagePath: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ) {
        val ledger = File(root, DELETION_LEDGER_DIR)
        val canonical = storagePath.lowercase(java.util.Locale.ROOT)
        val file = clipReceiptFile(ledger, takeId, canonical)
        val receipt = file.takeIf { it.isFile }?.let(::readClipReceipt) ?: return
        require(
            receipt.owner.userId == owner.userId &&
                (receipt.drainable || receipt.cleanupAfterEpochMs <= nowEpochMs)
        ) {
            "clip cleanup acknowledgement owner/state mismatch"
        }
        // Once retention has passed, the receipt is dropped instead of being rescheduled.
        if (receipt.retainUntilEpochMs <= nowEpochMs) {
            if (!file.delete()) throw IOException("failed to clear clip cleanup receipt")
            forceDirectory(ledger)
            return
        }
        // The next replay is six hours out but never after retention. Example: with retention two
        // hours away, the next replay is at retention.
        val next = receipt.copy(
            nextReplayEpochMs = minOf(
                receipt.retainUntilEpochMs,
                nowEpochMs + CLIP_CLEANUP_REPLAY_INTERVAL_MS
            )
        )
        val temp = File(ledger, "${file.name}.tmp")
        FileOutputStream(temp).use {
            it.write(ClipStorageReceiptCodec.encode(next))
            it.flush()
            it.channel.force(true)
        }
        atomicReplace(temp, file)
        forceDirectory(ledger)
    }

    private fun clipStorageReceipts(
        takeId: String,
        owner: DurableTakeOwner
    ): List<ClipStorageReceipt> {
        val ledger = File(root, DELETION_LEDGER_DIR)
        if (!ledger.isDirectory) return emptyList()
        val normalized = takeId.lowercase(java.util.Locale.ROOT)
        return ledger.listFiles().orEmpty()
            .filter { it.name.endsWith(CLIP_RECEIPT_SUFFIX) }
            .mapNotNull(::readClipReceipt)
            .filter { it.takeId == normalized && it.owner.userId == owner.userId }
    }

    private fun clipReceiptFile(
        ledger: File,
        takeId: String,
        storagePath: String
    ): File {
        // The file name uses the first 24 hex characters of the path hash (96 bits), so each take
        // and path pair maps to exactly one receipt file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(storagePath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(24)
        return File(ledger, "${takeId.lowercase(java.util.Locale.ROOT)}-$digest$CLIP_RECEIPT_SUFFIX")
    }

    /** Clears the owner's deletion intent for a take together with its local copy. */
    fun acknowledgeServerDeletion(takeId: String, owner: DurableTakeOwner) {
        val file = File(File(root, DELETION_LEDGER_DIR), "$takeId.delete")
        val intent = file.takeIf { it.isFile }?.let(::readDeletionIntent)
        require(intent != null && intent.owner.userId == owner.userId) {
            "server deletion acknowledgement owner mismatch"
        }
        completeDeletion(takeId, clearServerIntent = true)
    }

    /**
     * Durably records a deletion intent for one take, then tombstones its
     * active writer or, without one, removes the local copy. The manifest
     * owner, when readable, stamps the intent.
     */
    fun forceDeleteTake(
        takeId: String,
        owner: DurableTakeOwner,
        reason: String,
        storagePaths: Set<String> = emptySet()
    ): Boolean {
        // With an active writer, the intent is stamped with the writer's owner and the result is
        // the tombstone's. The local copy is not removed on this path.
        activeJournals[takeId]?.let {
            require(it.owner.userId == owner.userId) { "take deletion owner mismatch" }
            persistDeletionIntent(takeId, it.owner, reason, storagePaths)
            return it.tombstone(reason)
        }
        // With no readable manifest, the caller's owner stamps the intent.
        val manifestOwner = ManifestFiles.readLatest(takeDir(takeId))?.owner
            ?.also {
                require(it.userId == owner.userId) { "take deletion owner mismatch" }
            } ?: owner
        persistDeletionIntent(takeId, manifestOwner, reason, storagePaths)
        completeDeletion(takeId)
        return true
    }

    /** Deletes a failed take after an exact owner check; an active writer is only tombstoned. */
    fun forceDeleteFailedTake(
        takeId: String, owner: DurableTakeOwner, reason: String
    ) {
        activeJournals[takeId]?.let {
            // This compares the whole owner, session generation included, while the other
            // deletions compare only the user id.
            require(it.owner == owner) { "failed take deletion owner mismatch" }
            it.tombstone(reason)
            return
        }
        ManifestFiles.readLatest(takeDir(takeId))?.let {
            require(it.owner == owner) { "failed take deletion owner mismatch" }
        }
        persistDeletionIntent(takeId, owner, reason)
        completeDeletion(takeId)
    }

    /** Deletes a quarantined take under its manifest owner, or the fallback owner
     * when no manifest is readable; an active writer is only tombstoned. */
    internal fun forceDeleteQuarantinedTake(
        takeId: String, fallbackOwner: DurableTakeOwner, reason: String
    ) {
        // No owner check happens on the active path.
        activeJournals[takeId]?.let { it.tombstone(reason); return }
        val manifestOwner = ManifestFiles.readLatest(takeDir(takeId))?.owner
            ?: fallbackOwner
        persistDeletionIntent(takeId, manifestOwner, reason)
        completeDeletion(takeId)
    }

    fun purgeOwner(ownerUserId: String): Boolean {
        // Active writers are tombstoned and awaited first.
        var confirmed = true
        activeJournals.values.filter { it.owner.userId == ownerUserId }.forEach { journal ->
            val deleted = runCatching {
                // A writer counts as deleted only after the tombstone succeeds and the writer has
                // finished.
                journal.tombstone("account_purge") && journal.awaitFinished()
            }.getOrDefault(false)
            if (!deleted) confirmed = false
        }
        if (!root.isDirectory) return confirmed
        root.listFiles().orEmpty().filter { it.isDirectory && it.name != DELETION_LEDGER_DIR }.forEach { dir ->
            val manifest = ManifestFiles.readLatest(dir)
            if (manifest == null) {
                // An unreadable directory cannot prove user ownership. Report
                // failure, but never delete other accounts' data.
                confirmed = false
                return@forEach
            }
            if (manifest.owner.userId == ownerUserId) {
                // The intent is always persisted; the local copy is removed only
                // when no writer holds the take.
                runCatching {
                    persistDeletionIntent(manifest.takeId, manifest.owner, "account_purge")
                    // A reservation can remain after the tombstone, and in that case only the
                    // intent is written.
                    if (!activeReservations.containsKey(manifest.takeId)) completeDeletion(manifest.takeId)
                }.onFailure { confirmed = false }
            }
        }
        return confirmed
    }

    /**
     * The root may not exist yet, so space is read from its parent. The root itself is the last
     * fallback when there is no parent.
     */
    private fun volumeRoot(): File = root.takeIf { it.exists() } ?: root.absoluteFile.parentFile ?: root

    private fun readDeletionIntent(file: File): DeletionIntent? =
        runCatching { DeletionIntentCodec.decode(file.readBytes()) }.getOrNull()

    private fun readClipReceipt(file: File): ClipStorageReceipt? =
        runCatching { ClipStorageReceiptCodec.decode(file.readBytes()) }.getOrNull()

    companion object {
        private const val DELETION_LEDGER_DIR = ".deletions"
        private const val CLIP_RECEIPT_SUFFIX = ".clip-receipt"
        private const val CLIP_CLEANUP_REPLAY_INTERVAL_MS = 6L * 60 * 60 * 1_000
        const val CLIP_RECEIPT_RETENTION_MARGIN_MS = 48L * 60 * 60 * 1_000
        const val ONE_GIB = 1_073_741_824L
        const val JOURNAL_FILE = "take.journal"
        const val MIN_HANDOFF_SECONDS = 2L

        // Sizes are summed recursively over every file below the directory.
        private fun directoryBytes(file: File): Long = when {
            file.isFile -> file.length()
            file.isDirectory -> file.listFiles().orEmpty().sumOf { directoryBytes(it) }
            else -> 0L
        }

        internal fun deleteTree(file: File) {
            file.listFiles()?.forEach { deleteTree(it) }
            // If delete returns false but the file is already gone, that counts as success.
            if (!file.delete() && file.exists()) {
                throw IOException("failed to delete ${file.name}")
            }
        }

        /** Best-effort fsync of a directory entry; failures are ignored. */
        internal fun forceDirectory(dir: File) {
            if (!dir.isDirectory) return
            runCatching {
                // Opening a directory for READ to force it fails on some platforms, and that
                // failure is ignored.
                FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
            }
        }

        internal fun atomicReplace(temp: File, final: File) {
            try {
                Files.move(
                    temp.toPath(), final.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // When the volume cannot move atomically, a plain replace is used instead.
                Files.move(temp.toPath(), final.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
