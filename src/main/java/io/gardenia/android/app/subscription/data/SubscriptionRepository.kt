package io.gardenia.android.app.subscription.data

import android.net.Uri
import io.gardenia.android.app.subscription.data.local.NodeDao
import io.gardenia.android.app.subscription.data.local.NodeEntity
import io.gardenia.android.app.subscription.data.local.SubscriptionDao
import io.gardenia.android.app.subscription.data.local.SubscriptionEntity
import io.gardenia.android.app.subscription.data.local.SubscriptionWithNodes
import io.gardenia.android.app.subscription.domain.NodeParser
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every suspend method runs its DAO and network work on ioDispatcher, which is Dispatchers.IO
 * unless another dispatcher is passed in. The observe methods and buildConfig do not switch
 * dispatchers.
 */
class SubscriptionRepository(
    private val subscriptionDao: SubscriptionDao,
    private val nodeDao: NodeDao,
    private val parser: NodeParser,
    private val configBuilder: XrayConfigBuilder,
    private val httpClient: OkHttpClient,
    private val logger: SubscriptionLogger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    fun observeLatestSubscription(): Flow<SubscriptionWithNodes?> = subscriptionDao.observeLatestSubscription()

    fun observeAllSubscriptions(): Flow<List<SubscriptionWithNodes>> = subscriptionDao.observeAllSubscriptions()

    /**
     * Rows store the trimmed URL, so a second import of the same URL finds the stored row and
     * refreshes it in place instead of inserting a duplicate. Every Throwable, cancellation
     * included, is logged and then rethrown as is.
     */
    suspend fun importSubscription(url: String): ImportResult = withContext(ioDispatcher) {
        logger.logInfo("Импорт подписки из $url")
        // Проверяем существует ли уже подписка с таким URL
        // Rows store the trimmed URL, so the lookup trims it too.
        val existingSubscription = subscriptionDao.getBySourceUrl(url.trim())
        try {
            performImport(url, existingSubscription)
        } catch (throwable: Throwable) {
            logger.logError("Ошибка импорта подписки из $url", throwable)
            throw throwable
        }
    }

    /**
     * A missing id throws IllegalStateException before anything is logged. The stored entity is
     * passed on, so its id, its title as a fallback and its active node carry over into the
     * refresh.
     */
    suspend fun refreshSubscription(subscriptionId: Long): ImportResult = withContext(ioDispatcher) {
        val entity = subscriptionDao.getWithNodesById(subscriptionId)?.subscription
            ?: throw IllegalStateException("Subscription not found")
        logger.logInfo("Обновление подписки ${entity.title} (${entity.sourceUrl})")
        try {
            performImport(entity.sourceUrl, entity)
        } catch (throwable: Throwable) {
            logger.logError("Ошибка обновления подписки ${entity.title}", throwable)
            throw throwable
        }
    }

    suspend fun setActiveNode(subscriptionId: Long, nodeId: Long?) = withContext(ioDispatcher) {
        subscriptionDao.setActiveNode(subscriptionId, nodeId)
        logger.logInfo("Активная нода подписки $subscriptionId: ${nodeId ?: "отсутствует"}")
    }

    suspend fun getNode(nodeId: Long): NodeEntity? = withContext(ioDispatcher) {
        nodeDao.getNodeById(nodeId)
    }

    /**
     * Only subscriptionDao is called here, so this method does not touch node rows itself.
     */
    suspend fun deleteSubscription(subscriptionId: Long) = withContext(ioDispatcher) {
        logger.logInfo("Удаление подписки с ID: $subscriptionId")
        subscriptionDao.deleteById(subscriptionId)
        logger.logInfo("Подписка $subscriptionId успешно удалена")
    }

    suspend fun getAllSubscriptions(): List<SubscriptionWithNodes> = withContext(ioDispatcher) {
        subscriptionDao.getAllWithNodes()
    }

    /**
     * Runs on the caller's thread, unlike the suspend methods.
     */
    fun buildConfig(node: NodeEntity): String = configBuilder.build(node)

    /**
     * Nothing is written until parsing has produced at least one node, so a failed download or an
     * empty page leaves the stored subscription and its nodes as they were. When
     * existingSubscription is given, its id is reused and its active node is carried over by
     * dedupeKey.
     */
    private suspend fun performImport(url: String, existingSubscription: SubscriptionEntity?): ImportResult {
        val normalized = url.trim()
        logger.logInfo("Начало импорта источника $normalized")
        
        // Обработка прямых VLESS ссылок
        val downloadResult = if (isVlessUri(normalized)) {
            logger.logInfo("Источник распознан как VLESS URI, пропускаем загрузку HTML")
            // Извлекаем заголовок из VLESS URI (часть после #)
            val titleFromUri = extractTitleFromVlessUri(normalized)
            // A direct link yields only a title, and its usage fields and status stay null. The
            // status rule further down therefore takes usage from the parser, while this title
            // still comes first when the title is resolved.
            val subscriptionInfo = if (titleFromUri != null) {
                NodeParser.SubscriptionInfo(
                    status = null,
                    dataLimit = null,
                    dataUsed = null,
                    expirationDate = null,
                    title = titleFromUri
                )
            } else {
                null
            }
            DownloadResult(content = normalized, subscriptionInfo = subscriptionInfo)
        } else {
            // Загружаем HTML только для HTTP(S) ссылок
            downloadHtml(normalized)
        }
        
        val content = downloadResult.content
        val subscriptionInfoFromHeaders = downloadResult.subscriptionInfo
        logger.logInfo("Начало парсинга полученных данных (${content.length} символов)")
        logger.logInfo("Полученные данные (первые 1000 символов): ${content.take(1000)}")
        logger.logInfo("Содержит ли 'vless://': ${content.contains("vless://", ignoreCase = true)}")
        logger.logInfo("Количество вхождений 'vless://': ${content.split("vless://", ignoreCase = true).size - 1}")
        
        val parseResult = parser.parse(content)
        logger.logInfo("Результат парсинга: ${parseResult.nodes.size} нод, заголовок: '${parseResult.title}'")
        logger.logInfo("Информация о подписке из HTML: ${parseResult.subscriptionInfo}")
        logger.logInfo("Информация о подписке из заголовков: $subscriptionInfoFromHeaders")
        
        // Приоритет данных из заголовков, если они есть. Header info with only a title (no
        // parsed usage header, so no status) leaves the usage to the page.
        val finalSubscriptionInfo = subscriptionInfoFromHeaders?.takeIf { it.status != null } ?: parseResult.subscriptionInfo
        logger.logInfo("Итоговая информация о подписке: $finalSubscriptionInfo")
        
        // The throw comes before any insert, update or delete.
        if (parseResult.nodes.isEmpty()) {
            logger.logError("Страница не содержит VLESS ссылок: $normalized")
            logger.logInfo("Первые 500 символов полученных данных: ${content.take(500)}")
            throw IllegalStateException("Страница не содержит VLESS ссылок")
        }
        
        // Получаем заголовок из разных источников: из заголовков HTTP ответа, из HTML, или fallback
        val resolvedTitle = subscriptionInfoFromHeaders?.title?.takeUnless { it.isNullOrBlank() }
            ?: parseResult.title?.takeUnless { it.isNullOrBlank() }
            ?: existingSubscription?.title
            ?: "Subscription"
        logger.logInfo("Итоговый заголовок подписки: '$resolvedTitle'")
        val now = System.currentTimeMillis()

        // This first entity has no active node and is written only when a new row is inserted. For
        // an existing subscription it is discarded, and in both cases the update below overwrites
        // the row.
        val subscriptionEntity = SubscriptionEntity(
            title = resolvedTitle,
            sourceUrl = normalized,
            lastUpdated = now,
            activeNodeId = null,
            status = finalSubscriptionInfo?.status,
            dataLimit = finalSubscriptionInfo?.dataLimit,
            dataUsed = finalSubscriptionInfo?.dataUsed,
            expirationDate = finalSubscriptionInfo?.expirationDate
        )
        
        logger.logInfo("Создание подписки: $subscriptionEntity")
        // insert returns the id of the new row, which every node row below references.
        val subscriptionId = existingSubscription?.id ?: subscriptionDao.insert(subscriptionEntity)
        val existingNodes = if (existingSubscription != null) {
            nodeDao.getBySubscriptionId(subscriptionId)
        } else {
            emptyList()
        }
        // Node ids change because every node is deleted and reinserted, so the active node is
        // remembered by its host, port and uuid rather than by its id.
        val previouslyActiveNode = existingNodes.firstOrNull { it.id == existingSubscription?.activeNodeId }
        val previouslyActiveKey = previouslyActiveNode?.let { dedupeKey(it) }

        // The old node list is deleted first and then fully replaced by the parsed list, with no
        // merging.
        nodeDao.deleteBySubscriptionId(subscriptionId)
        val nodeEntities = parseResult.nodes.map { node ->
            NodeEntity(
                subscriptionId = subscriptionId,
                name = node.name,
                uri = node.uri,
                host = node.host,
                port = node.port,
                uuid = node.uuid,
                flow = node.flow,
                sni = node.sni,
                fp = node.fp,
                pbk = node.pbk,
                sid = node.sid,
                type = node.type,
                security = node.security
            )
        }

        // zip pairs each entity with the id at the same position in insertedIds. For example, if
        // the old active key is "host:443:uuid" and the third parsed node has that key, its new id
        // becomes active. If no parsed node matches, the first inserted id is used. That id is
        // never null here, because an empty list was rejected above.
        val insertedIds = nodeDao.insertAll(nodeEntities)
        val newActiveNodeId = previouslyActiveKey?.let { key ->
            nodeEntities.zip(insertedIds).firstOrNull { (node, _) -> dedupeKey(node) == key }?.second
        } ?: insertedIds.firstOrNull()
        // Writes the whole row, including the id, the resolved title and the same timestamp used
        // for the insert.
        val updatedSubscription = SubscriptionEntity(
            id = subscriptionId,
            title = resolvedTitle,
            sourceUrl = normalized,
            lastUpdated = now,
            activeNodeId = newActiveNodeId,
            status = finalSubscriptionInfo?.status,
            dataLimit = finalSubscriptionInfo?.dataLimit,
            dataUsed = finalSubscriptionInfo?.dataUsed,
            expirationDate = finalSubscriptionInfo?.expirationDate
        )
        logger.logInfo("Обновление подписки: $updatedSubscription")
        subscriptionDao.update(updatedSubscription)

        // nodeCount counts the inserted ids, so parsed duplicates are counted as well.
        val result = ImportResult(subscriptionId, insertedIds.size, resolvedTitle)
        logger.logInfo("Импорт завершён: ${result.nodeCount} нод, подписка '${result.title}'")
        return result
    }

    /**
     * Any URL that OkHttp cannot parse as http or https is rejected with an IOException before a
     * request is built.
     */
    private suspend fun downloadHtml(url: String): DownloadResult {
        val requestUrl = url.toHttpUrlOrNull() ?: run {
            val error = IOException("Поддерживаются только HTTP(S) ссылки для загрузки подписки")
            logger.logError("Неверный формат ссылки для загрузки: $url", error)
            throw error
        }
        val request = Request.Builder()
            .url(requestUrl)
            .get()
            .header("User-Agent", "vpn-simple/1.0")
            .build()
        // redact() drops credentials, path and query, so any token inside the subscription URL
        // stays out of the log.
        logger.logInfo("Загрузка HTML подписки с ${requestUrl.redact()}")
        // execute() blocks, so it runs on ioDispatcher. Callers already run on it, so this nesting
        // only guards direct calls.
        val httpResponse = withContext(ioDispatcher) {
            httpClient.newCall(request).execute()
        }
        // use closes the response on every path, including the two throws inside the block.
        return httpResponse.use { response ->
            if (!response.isSuccessful) {
                val error = IOException("Не удалось загрузить подписку: HTTP ${response.code}")
                logger.logError("Сервер вернул ошибку при загрузке ${requestUrl.redact()}", error)
                throw error
            }
            // The body is read before the headers are parsed, and a null body is rejected with an
            // IOException. An empty string is passed on, and the parser later finds no nodes in
            // it.
            val body = response.body?.string()
            if (body == null) {
                val error = IOException("Пустой ответ от сервера")
                logger.logError("Пустой ответ от ${requestUrl.redact()}", error)
                throw error
            }
            
            // Парсим заголовки Subscription-Userinfo и profile-title
            val subscriptionInfo = parseSubscriptionHeaders(response.headers)
            
            logger.logInfo("Ответ ${requestUrl.redact()} получен (${body.length} байт)")
            logger.logInfo("Информация о подписке из заголовков: $subscriptionInfo")
            DownloadResult(content = body, subscriptionInfo = subscriptionInfo)
        }
    }

    /**
     * Парсит заголовок Subscription-Userinfo и profile-title согласно стандарту
     * Формат: upload=0; download=1234; total=1610612736; expire=2218532293
     * 
     * Также парсит заголовок profile-title
     */
    private fun parseSubscriptionHeaders(headers: Headers): NodeParser.SubscriptionInfo? {
        // Header names are matched case-insensitively by scanning names(). The result is null only
        // when neither header is present, and in every other case a SubscriptionInfo is returned,
        // possibly with just a title.
        logger.logInfo("Проверка заголовков на наличие subscription info...")
        logger.logInfo("Все заголовки: ${headers.names()}")
        
        // Парсим profile-title
        val profileTitleHeader = headers.names().find { it.equals("profile-title", ignoreCase = true) }
        val profileTitle = profileTitleHeader?.let { headers[it] }?.let { headerValue ->
            logger.logInfo("Найден заголовок profile-title: $headerValue")
            
            // Убираем префикс "base64:" если есть, затем декодируем Base64
            try {
                // The optional "base64:" prefix is 7 characters. Without the prefix the whole
                // value is still Base64-decoded; a value that is not Base64 of UTF-8 text is
                // kept as a plain title.
                val base64String = if (headerValue.startsWith("base64:", ignoreCase = true)) {
                    headerValue.substring(7) // Убираем "base64:"
                } else {
                    headerValue
                }
                logger.logInfo("Base64 строка для декодирования: $base64String")
                // newDecoder() reports malformed bytes as a CharacterCodingException instead of
                // replacing them. Base64.getDecoder() throws IllegalArgumentException on
                // characters outside the Base64 alphabet, such as a space. In both cases the catch
                // below keeps the raw header value as the title.
                val decoded = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(base64String))).toString()
                logger.logInfo("Декодированный заголовок профиля: $decoded")
                decoded
            } catch (e: Exception) {
                logger.logError("Ошибка декодирования заголовка profile-title: $headerValue", e)
                headerValue
            }
        }
        
        // Парсим Subscription-Userinfo
        val headerName = headers.names().find { it.equals("subscription-userinfo", ignoreCase = true) }
        val headerValue = headerName?.let { headers[it] }
        
        if (headerValue == null && profileTitle == null) {
            logger.logInfo("Заголовки Subscription-Userinfo и profile-title не найдены")
            return null
        }
        
        // These stay null when the usage header is missing or fails to parse. A null status is
        // what makes performImport ignore this info for usage.
        var status: String? = null
        var dataLimit: String? = null
        var dataUsed: String? = null
        var expirationDate: String? = null
        
        if (headerValue != null) {
            logger.logInfo("Найден заголовок Subscription-Userinfo: $headerValue")
            try {
                // Empty segments, e.g. after a trailing ";", are skipped. Every other segment must
                // contain "=". Otherwise parts[1] throws and the catch below drops the whole
                // header, leaving all usage fields and status null. For repeated keys, the last
                // value wins.
                val params = headerValue.split(";").filter { it.isNotBlank() }.associate { 
                    val parts = it.trim().split("=", limit = 2)
                    parts[0].trim() to parts[1].trim()
                }
                
                // A missing or non-numeric upload, download or total counts as 0. A missing or
                // non-numeric expire stays null, so no expiration date is produced.
                val upload = params["upload"]?.toLongOrNull() ?: 0L
                val download = params["download"]?.toLongOrNull() ?: 0L
                val total = params["total"]?.toLongOrNull() ?: 0L
                val expire = params["expire"]?.toLongOrNull()
                
                // Форматируем данные
                dataLimit = if (total > 0) {
                    // Bytes are divided by 1024 three times. For example, total=1610612736 gives
                    // 1.5, written as "1.5 GB". A total of 0 or below, including a missing total,
                    // becomes "∞ GB". String.format uses the default locale, so the decimal
                    // separator can be a comma.
                    val totalGB = total / 1024.0 / 1024.0 / 1024.0
                    String.format("%.1f GB", totalGB)
                } else {
                    "∞ GB"
                }
                
                // With upload=0 and download=1234, usage is 1234 / 1073741824, about 0.0000011,
                // which is written as "0.00 GB".
                val usedGB = (upload + download) / 1024.0 / 1024.0 / 1024.0
                dataUsed = String.format("%.2f GB", usedGB)
                
                // Форматируем дату экспирации
                expirationDate = expire?.let { timestamp ->
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // expire is in seconds and Date expects milliseconds, hence the factor of
                    // 1000. SimpleDateFormat formats it in the device's default time zone.
                    sdf.format(Date(timestamp * 1000))
                }
                
                // Set whenever the header parses, without checking expire or usage. An exception
                // thrown earlier in the block skips this line, so status stays null.
                status = "active"
                
                logger.logInfo("Парсинг заголовков: upload=$upload, download=$download, total=$total, expire=$expire")
                logger.logInfo("Форматированные данные: used=$dataUsed, total=$dataLimit, expiration=$expirationDate")
                
            } catch (e: Exception) {
                logger.logError("Ошибка парсинга заголовка Subscription-Userinfo: $headerValue", e)
            }
        }
        
        // May carry a title with every usage field null, or usage with a null title.
        return NodeParser.SubscriptionInfo(
            status = status,
            dataLimit = dataLimit,
            dataUsed = dataUsed,
            expirationDate = expirationDate,
            title = profileTitle
        )
    }

    /**
     * Returns the URL's host, or the URL itself when parsing throws or the host is null or blank.
     */
    private fun deriveTitle(url: String): String {
        val host = runCatching { Uri.parse(url).host }.getOrNull()?.ifBlank { null }
        return host ?: url
    }

    /**
     * Name, URI and the other parameters are not part of the key. A renamed node, or one with
     * changed flow or sni, therefore keeps its active status across a refresh.
     */
    private fun dedupeKey(node: NodeEntity): String {
        return "${node.host}:${node.port}:${node.uuid}"
    }

    private fun isVlessUri(value: String): Boolean {
        return value.startsWith("vless://", ignoreCase = true)
    }

    /**
     * Извлекает заголовок из VLESS URI (часть после #)
     * Пример: vless://uuid@host:port?params#Название конфига -> "Название конфига"
     */
    private fun extractTitleFromVlessUri(vlessUri: String): String? {
        // Any exception from parsing the URI is logged and turned into a null title, so the import
        // goes on.
        return try {
            val uri = Uri.parse(vlessUri)
            val fragment = uri.fragment
            // A blank fragment gives a null title, so the title falls back to the parsed or stored
            // one.
            // Uri.getFragment already decodes, so the fragment is not decoded again.
            val title = fragment?.takeIf { it.isNotBlank() }
            logger.logInfo("Извлечен заголовок из VLESS URI: '$title'")
            title
        } catch (e: Exception) {
            logger.logError("Ошибка извлечения заголовка из VLESS URI: $vlessUri", e)
            null
        }
    }

    /**
     * Returned by both import and refresh. nodeCount equals the number of node rows just inserted.
     */
    data class ImportResult(
        val subscriptionId: Long,
        val nodeCount: Int,
        val title: String
    )

    /**
     * content is the HTTP body or, for a direct link, the link itself. subscriptionInfo is null
     * when no recognised header or title was found.
     */
    data class DownloadResult(
        val content: String,
        val subscriptionInfo: NodeParser.SubscriptionInfo?
    )
}
