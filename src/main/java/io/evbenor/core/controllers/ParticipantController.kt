package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

/**
 * Keeps the roster of remote participants (the local one is never in it), the pinned participant,
 * the active speaker, the screen shares and the grid page shown as the active list.
 *
 * Socket threads and callers both reach it: every change happens under [lock] and replaces an
 * immutable list, and the events a change raises are triggered after the lock is released.
 */
internal class ParticipantController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IParticipantController {

    private val lock = Any()

    @Volatile
    private var joined: List<DyteMeetingParticipant> = emptyList()

    @Volatile
    private var active: List<DyteMeetingParticipant> = emptyList()

    @Volatile
    private var screenShares: List<DyteMeetingParticipant> = emptyList()

    @Volatile
    private var _pinnedParticipant: DyteMeetingParticipant? = null

    @Volatile
    private var _activeSpeaker: DyteMeetingParticipant? = null

    /**
     * Peer ids of the recorders in the room. They are reported to the recording controller and
     * never listed as participants.
     */
    private val recorderPeerIds = HashSet<String>()

    /**
     * Peer ids to show first, in order: the server's selection, with a speaker that was off the
     * first page moved to the front.
     */
    private var preferredOrder: List<String> = emptyList()

    private var currentPage = 0

    override val meetingRoomParticipants: DyteRoomParticipants = DyteRoomParticipants(
        joinedSource = { joined },
        activeSource = { active },
        pinnedSource = { _pinnedParticipant },
        screenSharesSource = { screenShares },
        waitlistedSource = { controllerContainer.waitlistController.waitlistedParticipants },
    )

    override val pinnedParticipant: DyteMeetingParticipant?
        get() = _pinnedParticipant

    override val activeSpeaker: DyteMeetingParticipant?
        get() = _activeSpeaker

    /**
     * Fills the roster from the room state without raising join events.
     */
    override fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
        update {
            val roomState = webSocketRoomStateModel.roomState ?: return@update
            roomState.peers?.forEach { addPeer(it, this) }
            roomState.pinnedPeerId?.let { _pinnedParticipant = findPeerOrSelf(it) }
        }
    }

    /**
     * Adds the peers of the join reply that the room state did not list yet.
     */
    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        update {
            webSocketJoinRoomModel.peers?.forEach { addPeer(it, this) }
            webSocketJoinRoomModel.pinnedPeerId?.let { _pinnedParticipant = findPeerOrSelf(it) }
        }
    }

    override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        update {
            val participant = addPeer(meetingPeerUser, this) ?: return@update
            event(DyteEventType.OnPeerJoin(participant))
            refreshActive(this)
        }
    }

    override fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        update {
            val peerId = webSocketPeerLeftModel.id ?: return@update
            if (recorderPeerIds.remove(peerId)) {
                then { controllerContainer.recordingController.onRecordingPeerLeft() }
                return@update
            }
            val participant = findPeer(peerId) ?: return@update
            joined = joined - participant
            event(DyteEventType.OnPeerLeft(participant))
            if (screenShares.any { it.id == peerId }) {
                screenShares = screenShares.filter { it.id != peerId }
                participant._screenShareTrack = null
                event(DyteEventType.OnPeerScreenShareEnded(participant))
            }
            if (_pinnedParticipant?.id == peerId) {
                _pinnedParticipant = null
                event(DyteEventType.OnPeerUnpinned(participant))
            }
            if (_activeSpeaker?.id == peerId) {
                _activeSpeaker = null
                event(DyteEventType.OnNoActiveSpeaker)
            }
            refreshActive(this)
        }
    }

    /**
     * Audio consumers are ignored (audio mutes come as peer-muted pushes); a screen-share consumer
     * ends that peer's screen share instead of turning its camera off.
     */
    override fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerClosedModel.id
        if (consumerKind(consumerId, webSocketConsumerClosedModel.kind) == "audio") return
        val appData = runCatching {
            controllerContainer.mediaSoupController.getAppDataFromConsumerId(consumerId)
        }.getOrNull()
        val peerId = webSocketConsumerClosedModel.peerId ?: appData?.peerId ?: return
        if (appData?.screenShare == true) {
            findPeer(peerId)?.let { onPeerScreenSharedEnded(it) }
            return
        }
        setVideoEnabled(peerId, false)
    }

    /**
     * Screen-share consumers are left to onPeerScreenShareStarted, which gets their track.
     */
    override fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel) {
        val consumerId = webSocketConsumerResumedModel.id
        if (consumerKind(consumerId, webSocketConsumerResumedModel.kind) == "audio") return
        val appData = runCatching {
            controllerContainer.mediaSoupController.getAppDataFromConsumerId(consumerId)
        }.getOrNull()
        if (appData?.screenShare == true) return
        val peerId = webSocketConsumerResumedModel.peerId ?: appData?.peerId ?: return
        setVideoEnabled(peerId, true)
    }

    override fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        setAudioEnabled(webSocketPeerMuteModel.peerId ?: return, false)
    }

    override fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        setAudioEnabled(webSocketPeerMuteModel.peerId ?: return, true)
    }

    /**
     * The pinned participant may be the local one. A pin of an unknown peer is ignored.
     */
    override fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        update {
            val participant = findPeerOrSelf(webSocketPeerPinnedModel.peerId ?: return@update)
                ?: return@update
            val previous = _pinnedParticipant
            if (previous?.id == participant.id) return@update
            _pinnedParticipant = participant
            previous?.let { event(DyteEventType.OnPeerUnpinned(it)) }
            event(DyteEventType.OnPeerPinned(participant))
        }
    }

    override fun onPeerUnpinned() {
        update {
            val previous = _pinnedParticipant ?: return@update
            _pinnedParticipant = null
            event(DyteEventType.OnPeerUnpinned(previous))
        }
    }

    /**
     * A speaker that is not on the first page moves to the front of the grid order while the first
     * page is shown.
     */
    override fun onActiveSpeaker(id: String) {
        update {
            val speaker = findPeerOrSelf(id) ?: return@update
            _activeSpeaker = speaker
            event(DyteEventType.OnActiveSpeakerChanged(speaker))
            if (currentPage == 0 && findPeer(id) != null && active.none { it.id == id }) {
                preferredOrder = listOf(id) + preferredOrder.filter { it != id }
                refreshActive(this)
            }
        }
    }

    override fun onNoActiveSpeaker() {
        update {
            _activeSpeaker = null
            event(DyteEventType.OnNoActiveSpeaker)
        }
    }

    override fun onPeerScreenShareStarted(participant: DyteMeetingParticipant, screenshareTrack: Any) {
        update {
            participant._screenShareTrack = screenshareTrack
            if (screenShares.none { it.id == participant.id }) {
                screenShares = screenShares + participant
            }
            event(DyteEventType.OnPeerScreenShareStarted(participant))
        }
    }

    override fun onPeerScreenSharedEnded(participant: DyteMeetingParticipant) {
        update {
            participant._screenShareTrack = null
            if (screenShares.none { it.id == participant.id }) return@update
            screenShares = screenShares.filter { it.id != participant.id }
            event(DyteEventType.OnPeerScreenShareEnded(participant))
        }
    }

    override fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        update {
            preferredOrder = webSocketSelectedPeersModel.peerIds ?: emptyList()
            refreshActive(this)
        }
    }

    /**
     * Shows the given page of the grid as the active list. Pages hold presetController's
     * maxVideoCount participants; page 0 always exists, even in an empty room.
     *
     * @throws IllegalArgumentException for a page outside the grid
     */
    override fun setPage(newPageNumber: Int) {
        update {
            val pageCount = pageCount()
            require(newPageNumber >= 0 && newPageNumber < maxOf(pageCount, 1)) {
                "page $newPageNumber is outside the grid of $pageCount pages"
            }
            currentPage = newPageNumber
            refreshActive(this, force = true)
        }
    }

    override fun getVideoView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView {
        return controllerContainer.platformUtilsProvider.videoUtils.getVideoView(dyteMeetingParticipant)
    }

    override fun getScreenShareView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView {
        return controllerContainer.platformUtilsProvider.videoUtils.getScreenShareView(dyteMeetingParticipant)
    }

    override fun getGridInfo(): GridInfo {
        synchronized(lock) {
            val pageCount = pageCount()
            return GridInfo(
                pageCount = pageCount,
                currentPageNumber = currentPage,
                isNextPagePossible = currentPage < pageCount - 1,
                isPreviousPagePossible = currentPage > 0,
            )
        }
    }

    private fun setAudioEnabled(peerId: String, enabled: Boolean) {
        update {
            val participant = findPeer(peerId) ?: return@update
            if (participant._audioEnabled == enabled) return@update
            participant._audioEnabled = enabled
            event(DyteEventType.OnPeerAudioUpdate(participant))
        }
    }

    private fun setVideoEnabled(peerId: String, enabled: Boolean) {
        update {
            val participant = findPeer(peerId) ?: return@update
            if (participant._videoEnabled == enabled) return@update
            participant._videoEnabled = enabled
            event(DyteEventType.OnPeerVideoUpdate(participant))
        }
    }

    /**
     * The kind the push names, else the kind recorded when the consumer was created.
     */
    private fun consumerKind(consumerId: String, kind: String?): String? {
        return kind ?: runCatching {
            controllerContainer.mediaSoupController.getConsumerType(consumerId)
        }.getOrNull()
    }

    /**
     * Adds a peer to the roster and returns it, or returns null for the local peer, a recorder
     * (reported to the recording controller instead), a hidden peer or a peer already listed.
     * Call under [lock].
     */
    private fun addPeer(peer: WebSocketMeetingPeerUser, pending: Pending): DyteMeetingParticipant? {
        val peerId = peer.id ?: return null
        if (peerId == controllerContainer.metaController.peerId) return null
        if (peer.flags?.recorder == true) {
            if (recorderPeerIds.add(peerId)) {
                pending.then { controllerContainer.recordingController.onRecordingPeerJoined() }
            }
            return null
        }
        if (peer.flags?.hiddenParticipant == true) return null
        if (findPeer(peerId) != null) return null
        val participant = DyteParticipant(
            peerId,
            peer.userId ?: peerId,
            peer.displayName ?: peer.name ?: "",
            peer.picture,
            peer.isHost == true,
            peer.clientSpecificId,
            ParticipantFlags(recorder = false, hiddenParticipant = false),
            controllerContainer = controllerContainer,
        )
        participant._audioEnabled = peer.audioMuted == false
        participant._videoEnabled = peer.videoMuted == false
        joined = joined + participant
        return participant
    }

    private fun findPeer(peerId: String): DyteMeetingParticipant? = joined.find { it.id == peerId }

    private fun findPeerOrSelf(peerId: String): DyteMeetingParticipant? {
        if (peerId == controllerContainer.metaController.peerId) {
            return controllerContainer.selfController.self
        }
        return findPeer(peerId)
    }

    private fun pageSize(): Int = controllerContainer.presetController.maxVideoCount.coerceAtLeast(1)

    private fun pageCount(): Int = (joined.size + pageSize() - 1) / pageSize()

    /**
     * Recomputes the current page (clamped to the last page) and raises the active-participants
     * event when it changed, or always when [force] is set. Call under [lock].
     */
    private fun refreshActive(pending: Pending, force: Boolean = false) {
        currentPage = currentPage.coerceIn(0, (pageCount() - 1).coerceAtLeast(0))
        val preferred = preferredOrder.distinct().mapNotNull { findPeer(it) }
        val ordered = preferred + joined.filter { it !in preferred }
        val page = ordered.drop(currentPage * pageSize()).take(pageSize())
        if (!force && page.map { it.id } == active.map { it.id }) return
        active = page
        pending.event(DyteEventType.OnActiveParticipantsChanged(page))
    }

    /**
     * Runs [block] under [lock], then what it queued.
     */
    private fun update(block: Pending.() -> Unit) {
        val pending = Pending()
        synchronized(lock) { pending.block() }
        pending.runAll()
    }

    /**
     * Events and calls queued while the lock is held, run once it is released.
     */
    private inner class Pending {
        private val actions = ArrayList<() -> Unit>()

        fun event(eventType: DyteEventType) {
            actions.add { controllerContainer.eventController.triggerEvent(eventType) }
        }

        fun then(action: () -> Unit) {
            actions.add(action)
        }

        fun runAll() {
            actions.forEach { it() }
        }
    }
}
