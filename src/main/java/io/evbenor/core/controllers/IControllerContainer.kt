/*
 * Gathers the controllers together with the API client, socket service, socket message parser,
 * platform utilities provider and logger behind one set of read-only properties. Controllers such
 * as HostController are built with this container and reach their peers through it, for example
 * the preset controller for permission flags and the socket controller for sending messages.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SocketService

interface IControllerContainer {
    val chatController: IChatController
    val participantController: IParticipantController
    val pollsController: IPollController
    val metaController: IMetaController
    val selfController: ISelfController
    val roomNodeController: IRoomNodeController
    val presetController: IPresetController
    val hostController: IHostController
    val apiClient: IApiClient
    val socketService: SocketService
    /**
     * HostController sends every host event through this socket controller.
     */
    val socketController: ISocketController
    val socketMessageResponseParser: ISocketMessageResponseParser
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val recordingController: IRecordingController
    val eventController: IEventController
    val connectionController: IConnectionController
    val permissionController: IPermissionController
    val pluginsController: IPluginsController
    val loggerController: ILoggerController
    val mediaSoupController: IMediaSoupController
    val webinarController: IWebinarController
    val liveStreamController: ILiveStreamController
    val waitlistController: IWaitlistController
}
