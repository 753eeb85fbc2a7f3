/*
 * Finds VLESS URIs in an HTML page, a plain-text list or a Base64-encoded body, parses each into a
 * ParsedNode, and reads subscription status, traffic and expiry from labelled paragraphs. parse is
 * the entry point: a single-line URI is parsed directly; any other input is parsed as a Jsoup
 * document, and again after Base64 decoding, through parseDocument. parseDocument gathers
 * candidate strings with collectMatches, turns them into nodes with parseNode, drops repeats by
 * host, port and UUID, and attaches the result of parseSubscriptionInfo. If nothing parses,
 * parseAsPlainText runs the same candidate scan without the DOM. The only state between calls is
 * the optional logger and the precompiled regexes.
 */
package io.gardenia.android.app.subscription.domain

import android.net.Uri
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import java.util.Base64
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

/**
 * Every log call goes through "?.", so a null logger only silences logging and does not change
 * what is parsed.
 */
class NodeParser(private val logger: SubscriptionLogger? = null) {
    /**
     * Compared case-insensitively wherever it is used with startsWith, indexOf or contains; the
     * two regexes below match only the lower-case form.
     */
    private val schemePrefix = "vless://"

    /**
     * A match runs from the scheme until whitespace, a quote, an angle bracket or "]", so a URI
     * inside href="..." stops before the closing quote.
     */
    private val pattern = Regex(
        pattern = "vless://[^\\s\"'<>\\n\\r\\t\\]]+",
        option = RegexOption.MULTILINE
    )
    
    /**
     * Its character class holds the same characters as pattern's in another order, so it yields
     * the same matches; the repeats collapse because both callers pass a Set as the target.
     */
    private val aggressivePattern = Regex(
        pattern = "vless://[^\\s\\n\\r\\t\"'<>\\]]+",
        option = RegexOption.MULTILINE
    )

    fun parse(html: String): ParseResult {
        logger?.logInfo("Начало парсинга HTML/данных (${html.length} символов)")
        logger?.logInfo("Первые 200 символов: ${html.take(200)}")
        
        // Сначала проверяем, не является ли это прямым VLESS URI
        if (html.trim().startsWith(schemePrefix, ignoreCase = true) && html.trim().lines().size == 1) {
            logger?.logInfo("Входные данные - прямой VLESS URI")
            // A single-line input is treated as one URI; a list of lines goes to the scans below.
            // A failure returns an empty result directly and does not fall back to the HTML scan.
            return runCatching {
                // Trimmed so a trailing newline or space does not become part of the URI's last
                // component.
                val node = parseNode(html.trim())
                ParseResult(
                    title = "Direct VLESS",
                    nodes = listOf(node)
                )
            }.getOrElse { error ->
                logger?.logError("Ошибка парсинга прямого VLESS URI", error)
                // The failure result has no title, no nodes and no subscription info.
                ParseResult(title = null, nodes = emptyList())
            }
        }
        
        // Jsoup accepts any text, so a non-HTML body becomes body text and is still searched.
        val document = Jsoup.parse(html)
        // The raw string is passed as well so that collectMatches and parseSubscriptionInfo can
        // also work on the unparsed input.
        val result = parseDocument(document, html)
        logger?.logInfo("Основной документ: ${result.nodes.size} нод, подписка: ${result.subscriptionInfo}")
        
        // Non-null only when the whole trimmed body decodes to text containing the scheme;
        // ordinary HTML normally fails to decode or decodes to text without it.
        val decoded = decodeIfBase64(html.trim())
        
        // decodeIfBase64 never returns an empty string, so in practice this branch is taken only
        // when decoding failed.
        val decodedResult = if (decoded.isNullOrEmpty()) {
            null
        } else {
            logger?.logInfo("Обнаружен Base64, декодирован в ${decoded.length} символов")
            logger?.logInfo("Первые 200 символов декодированных данных: ${decoded.take(200)}")
            val decodedDoc = Jsoup.parse(decoded)
            parseDocument(decodedDoc, decoded).also {
                logger?.logInfo("Декодированный документ: ${it.nodes.size} нод, подписка: ${it.subscriptionInfo}")
            }
        }
        
        // Nodes from the decoded body replace, rather than join, those from the raw body. For
        // example, if the decoded body yields two nodes and the raw body three, only the two are
        // returned.
        val nodes = when {
            decodedResult != null && decodedResult.nodes.isNotEmpty() -> decodedResult.nodes
            result.nodes.isNotEmpty() -> result.nodes
            else -> emptyList()
        }
        
        // The title prefers the decoded document, while subscription info prefers the raw one;
        // parseSubscriptionInfo already tries a Base64 decode of the raw text itself.
        val title = decodedResult?.title ?: result.title
        val subscriptionInfo = result.subscriptionInfo ?: decodedResult?.subscriptionInfo
        
        if (nodes.isEmpty()) {
            // Fallback: пытаемся парсить как обычный текст
            val fallbackResult = parseAsPlainText(html)
            if (fallbackResult.nodes.isNotEmpty()) {
                logger?.logInfo("Найдены ноды в обычном тексте: ${fallbackResult.nodes.size}")
                return fallbackResult
            }
            logger?.logInfo("Парсинг завершён без результатов")
            // Only the raw document's result comes back here, with its title and subscription
            // info; anything found in the decoded document is dropped.
            return result
        } else {
            logger?.logInfo("Возвращаем результат: ${nodes.size} нод, подписка: $subscriptionInfo")
        }
        
        return ParseResult(
            title = title,
            nodes = nodes,
            subscriptionInfo = subscriptionInfo
        )
    }

    /**
     * Adds every candidate string found in source to target, using two regex passes, a manual scan
     * and a Base64 retry. The passes overlap, so target must be a Set to keep candidates unique;
     * nothing is parsed or validated here.
     */
    private fun collectMatches(
        source: String,
        target: MutableCollection<String>
    ) {
        // Blank input, such as an attribute or text node with no content, returns before the
        // logging and the three scans.
        if (source.isBlank()) {
            return
        }

        // Entities are unescaped first so that "&amp;" between query parameters becomes "&" before
        // matching.
        val unescaped = Parser.unescapeEntities(source, false)
        logger?.logInfo("Поиск в тексте (${unescaped.length} символов): ${unescaped.take(100)}...")
        
        // Стандартный regex поиск
        val regexMatches = pattern.findAll(unescaped).map { it.value }.toList()
        logger?.logInfo("Стандартный regex нашел ${regexMatches.size} совпадений")
        regexMatches.forEach { target.add(it) }
        
        // Агрессивный regex поиск
        val aggressiveMatches = aggressivePattern.findAll(unescaped).map { it.value }.toList()
        logger?.logInfo("Агрессивный regex нашел ${aggressiveMatches.size} совпадений")
        aggressiveMatches.forEach { target.add(it) }
        
        // Ручной поиск VLESS URI
        var searchIndex = 0
        // The manual pass also catches upper-case schemes, which the regexes miss.
        var foundCount = 0
        // The loop always ends: searchIndex moves to endIdx, which is at least eight characters
        // past the last hit.
        while (true) {
            val idx = unescaped.indexOf(schemePrefix, startIndex = searchIndex, ignoreCase = true)
            if (idx == -1) break
            
            // Находим конец URI (до пробела, кавычки или другого разделителя)
            var endIdx = idx + schemePrefix.length
            while (endIdx < unescaped.length && 
                   !unescaped[endIdx].isWhitespace() && 
                   unescaped[endIdx] !in "\"'<>[]{}()") {
                endIdx++
            }
            
            // A bare scheme with nothing after it is not recorded.
            if (endIdx > idx + schemePrefix.length) {
                val uri = unescaped.substring(idx, endIdx)
                logger?.logInfo("Ручной поиск нашел URI: ${uri.take(50)}...")
                target.add(uri)
                foundCount++
            }
            
            searchIndex = endIdx
        }
        logger?.logInfo("Ручной поиск нашел $foundCount URI")
        
        // Дополнительно: если схема не найдена в длинном тексте, пробуем декодировать его как Base64
        if (unescaped.length > 50 && !unescaped.contains(schemePrefix, ignoreCase = true)) {
            // decodeIfBase64 only returns text that contains the scheme, and such text never
            // enters this branch again. Recursion is therefore at most one level deep.
            val decoded = decodeIfBase64(unescaped)
            // Guards against recursing on identical text.
            if (decoded != null && decoded != unescaped) {
                logger?.logInfo("Найден возможный Base64, рекурсивный поиск...")
                collectMatches(decoded, target)
            }
        }
    }

    /**
     * Collects candidates from input values, every attribute, each element's own text and data,
     * and finally the raw string. It then parses each candidate once, in insertion order, and
     * keeps the first node for each host, port and UUID key.
     */
    private fun parseDocument(document: Document, raw: String): ParseResult {
        val nodes = mutableSetOf<String>()
        // These values are also visited by the attribute loop below; the Set absorbs the repeats.
        document.select("input[value*='vless://']").forEach { element ->
            val value = element.attr("value")
            if (value.isNotBlank()) {
                logger?.logInfo("Найдена VLESS ссылка в input элементе: ${value.take(50)}...")
                collectMatches(value, nodes)
            }
        }
        // allElements includes the root. ownText excludes child text, so each text node is scanned
        // under one element only, and data() covers script and style contents.
        document.allElements.forEach { element ->
            element.attributes().forEach { attr ->
                collectMatches(attr.value, nodes)
            }
            collectMatches(element.ownText(), nodes)
            collectMatches(element.data(), nodes)
        }
        // The unparsed source also catches URIs that Jsoup does not expose as an attribute, own
        // text or data.
        collectMatches(raw, nodes)

        logger?.logInfo("Найдено ${nodes.size} VLESS URI кандидатов")
        nodes.forEachIndexed { index, uri ->
            logger?.logInfo("URI $index: ${uri.take(50)}...")
        }

        val parsedNodes = mutableListOf<ParsedNode>()
        val seen = mutableSetOf<String>()
        for (candidate in nodes) {
            // A candidate that fails, for example one without a port or pbk, is logged and
            // skipped; it never aborts the whole parse.
            runCatching { parseNode(candidate.trim()) }
                .onSuccess { node ->
                    // Используем host:port + uuid как ключ дедупликации
                    val uniqueKey = "${node.host}:${node.port}:${node.uuid}"
                    logger?.logInfo("Обработка ноды: ${node.name}")
                    logger?.logInfo("  Host: ${node.host}, Port: ${node.port}")
                    logger?.logInfo("  UUID: ${node.uuid}")
                    logger?.logInfo("  SNI: ${node.sni}, PBK: ${node.pbk}")
                    logger?.logInfo("  Ключ дедупликации: $uniqueKey")
                    
                    // Two URIs for the same server and user that differ only in name or parameters
                    // count as one node; the first one wins.
                    if (seen.add(uniqueKey)) {
                        parsedNodes.add(node)
                        logger?.logInfo("✓ Добавлена нода: ${node.name} (${node.host}:${node.port})")
                    } else {
                        logger?.logInfo("✗ Пропущена дублирующая нода: ${node.name}")
                        logger?.logInfo("  Уже существующий ключ: $uniqueKey")
                    }
                }
                .onFailure { error ->
                    logger?.logError("Ошибка парсинга URI: ${candidate.take(50)}...", error)
                }
        }

        // A missing or blank <title> gives null, which parse may replace with the other document's
        // title.
        val title = document.title().takeIf { it.isNotBlank() }
        
        // Парсинг информации о подписке
        logger?.logInfo("Попытка парсинга информации о подписке из документа...")
        // The raw string is used rather than the document so that parseSubscriptionInfo can try
        // its own Base64 decode.
        val subscriptionInfo = parseSubscriptionInfo(raw)
        logger?.logInfo("Результат парсинга подписки: $subscriptionInfo")
        
        logger?.logInfo("Парсинг завершён: ${parsedNodes.size} нод из ${nodes.size} кандидатов")
        
        return ParseResult(
            title = title, 
            nodes = parsedNodes,
            subscriptionInfo = subscriptionInfo
        )
    }

    /**
     * Runs the same candidate scan and deduplication as parseDocument without a DOM. Duplicates
     * are dropped without a log line, and the title is always "Plain Text".
     */
    private fun parseAsPlainText(text: String): ParseResult {
        logger?.logInfo("Парсинг как обычный текст")
        
        val nodes = mutableSetOf<String>()
        collectMatches(text, nodes)
        
        val parsedNodes = mutableListOf<ParsedNode>()
        val seen = mutableSetOf<String>()
        
        for (candidate in nodes) {
            runCatching { parseNode(candidate.trim()) }
                .onSuccess { node ->
                    // Используем host:port + uuid как ключ дедупликации
                    val uniqueKey = "${node.host}:${node.port}:${node.uuid}"
                    if (seen.add(uniqueKey)) {
                        parsedNodes.add(node)
                        logger?.logInfo("Добавлена нода из текста: ${node.name} (${node.host}:${node.port})")
                    }
                }
                .onFailure { error ->
                    logger?.logError("Ошибка парсинга URI из текста: ${candidate.take(50)}...", error)
                }
        }
        
        val subscriptionInfo = parseSubscriptionInfo(text)
        
        return ParseResult(
            title = "Plain Text",
            nodes = parsedNodes,
            subscriptionInfo = subscriptionInfo
        )
    }

    /**
     * Tries up to three spellings of the input against three decoders and returns the first
     * decoding that is non-empty and contains the scheme. It returns null otherwise, so a string
     * that happens to be valid Base64 but decodes to something else is rejected.
     */
    private fun decodeIfBase64(input: String): String? {
        if (input.isEmpty()) return null
        // Removes line breaks and spaces from wrapped Base64.
        val sanitized = input.filterNot { it.isWhitespace() }
        // Built from input, not sanitized; it maps the URL-safe "-" and "_" to the standard
        // alphabet.
        val urlSafe = input.replace('-', '+').replace('_', '/')
        // Pads to a multiple of four. A length of 10 gets "==" because (4 - 2) % 4 = 2, and a
        // length of 12 gets nothing because (4 - 0) % 4 = 0.
        val padded = urlSafe + "=".repeat((4 - urlSafe.length % 4) % 4)
        // distinct skips repeated work, for instance when the input has no whitespace and so
        // equals sanitized.
        val candidates = listOf(input, sanitized, padded).asSequence().distinct()
        // The MIME decoder skips characters outside its alphabet, so it goes last: it would turn
        // URL-safe text into garbage that still begins with the scheme.
        val decoders = listOf(
            Base64.getDecoder(),
            Base64.getUrlDecoder(),
            Base64.getMimeDecoder()
        )

        for (candidate in candidates) {
            for (decoder in decoders) {
                // Decoders throw on characters or padding they reject; runCatching turns that into
                // trying the next decoder.
                val decodedBytes = runCatching { decoder.decode(candidate) }.getOrNull() ?: continue
                // Bytes that are not valid UTF-8 become replacement characters rather than an
                // error.
                val decoded = decodedBytes.toString(Charsets.UTF_8)
                if (decoded.isNotEmpty() && decoded.contains(schemePrefix, ignoreCase = true)) {
                    return decoded
                }
            }
        }
        return null
    }

    /**
     * Throws on any missing required part (scheme, user info, host, positive port or pbk); every
     * caller wraps this call in runCatching.
     */
    private fun parseNode(uriString: String): ParsedNode {
        // Case-insensitive, like the scans that produce candidates.
        require(uriString.startsWith(schemePrefix, ignoreCase = true)) { "Not a VLESS URI" }
        val uri = Uri.parse(uriString)
        // The user-info part before "@" is taken as the UUID.
        val uuid = uri.userInfo ?: error("Missing UUID")
        val host = uri.host ?: error("Missing host")
        // Uri.getPort returns -1 when no port is given, so a URI without one is rejected.
        if (uri.port <= 0) error("Missing port")
        val port = uri.port
        // pbk is required, so a URI without a pbk parameter yields no node.
        val pbk = queryParam(uri, "pbk") ?: error("Missing pbk")

        // The fragment, which Uri.getFragment already decodes, becomes the display name; an empty
        // or missing fragment falls back to the host.
        val fragmentName = uri.fragment?.takeIf { it.isNotBlank() } ?: host

        // uri keeps the candidate string as found; the optional parameters stay null when absent.
        return ParsedNode(
            uri = uriString,
            name = fragmentName,
            host = host,
            port = port,
            uuid = uuid,
            flow = queryParam(uri, "flow"),
            sni = queryParam(uri, "sni"),
            fp = queryParam(uri, "fp"),
            pbk = pbk,
            sid = queryParam(uri, "sid"),
            type = queryParam(uri, "type"),
            security = queryParam(uri, "security")
        )
    }

    /**
     * Returns null when the key is not in the query.
     */
    private fun queryParam(uri: Uri, key: String): String? = uri.getQueryParameter(key)

    /**
     * Checks the text as given, then its Base64 decoding when that contains the scheme, and
     * returns the first candidate that yields any field.
     */
    private fun parseSubscriptionInfo(html: String): SubscriptionInfo? {
        logger?.logInfo("=== НАЧАЛО ПАРСИНГА ИНФОРМАЦИИ О ПОДПИСКЕ ===")
        logger?.logInfo("Входной HTML (первые 200 символов): ${html.take(200)}")
        
        // Пробуем сначала как есть, потом как Base64
        val candidates = listOfNotNull(html, decodeIfBase64(html.trim()))
        logger?.logInfo("Проверяем ${candidates.size} вариантов контента")
        
        candidates.forEachIndexed { index, candidate ->
            logger?.logInfo("--- Проверяем контент $index ---")
            logger?.logInfo("Контент (первые 200 символов): ${candidate.take(200)}")
            val info = extractSubscriptionInfo(candidate)
            if (info != null) {
                logger?.logInfo("✓ Найдена информация о подписке: status=${info.status}, limit=${info.dataLimit}, used=${info.dataUsed}, expires=${info.expirationDate}")
                // Returning from inside the inline forEachIndexed exits parseSubscriptionInfo
                // itself.
                return info
            } else {
                logger?.logInfo("✗ Информация о подписке не найдена в контенте $index")
            }
        }
        logger?.logInfo("=== ИНФОРМАЦИЯ О ПОДПИСКЕ НЕ НАЙДЕНА ===")
        return null
    }
    
    /**
     * Looks for paragraphs labelled "Status:", "Data Limit:", "Data Used:" and "Expiration Date:".
     * It returns info when at least one field is found, and null on no fields or any exception.
     */
    private fun extractSubscriptionInfo(content: String): SubscriptionInfo? {
        return try {
            val document = Jsoup.parse(content)
            
            logger?.logInfo("Парсинг информации о подписке из HTML")
            logger?.logInfo("HTML содержимое (первые 500 символов): ${content.take(500)}")
            
            // Ищем все параграфы
            val allParagraphs = document.select("p")
            logger?.logInfo("Найдено ${allParagraphs.size} параграфов:")
            allParagraphs.forEachIndexed { i, p ->
                logger?.logInfo("P[$i]: ${p.text()}")
            }
            
            // Парсим статус
            logger?.logInfo("--- ПАРСИНГ СТАТУСА ---")
            // Three lookups run in order, and each later one runs only while status is still null.
            // An empty span found by an earlier lookup gives "" and stops the cascade.
            var status: String? = null
            
            // Подход 1: ищем .status селектор
            val statusElements = document.select("p:contains(Status:) .status")
            logger?.logInfo("Подход 1 - найдено элементов с классом .status: ${statusElements.size}")
            statusElements.firstOrNull()?.let { statusElement ->
                status = statusElement.text()?.trim()
                logger?.logInfo("✓ Найден статус (подход 1): '$status'")
            }
            
            // Подход 2: ищем span элементы в параграфах со Status:
            if (status == null) {
                val spanElements = document.select("p:contains(Status:) span")
                logger?.logInfo("Подход 2 - найдено span элементов в параграфах со Status: ${spanElements.size}")
                spanElements.firstOrNull()?.let { spanElement ->
                    status = spanElement.text()?.trim()
                    logger?.logInfo("✓ Найден статус (подход 2): '$status'")
                }
            }
            
            // Подход 3: парсим из текста параграфа со регексом
            if (status == null) {
                val statusParaElements = document.select("p:contains(Status:)")
                logger?.logInfo("Подход 3 - найдено параграфов со Status: ${statusParaElements.size}")
                statusParaElements.firstOrNull()?.let { paragraph ->
                    val text = paragraph.text()
                    logger?.logInfo("Текст параграфа со статусом: '$text'")
                    // Jsoup's :contains ignores case but this regex does not, so "status: active"
                    // is selected yet leaves status null. "Status: Active" gives "Active"; the
                    // greedy group takes the rest of the paragraph.
                    val statusRegex = Regex("Status:\\s*(.+)")
                    status = statusRegex.find(text)?.let { match ->
                        match.groupValues[1].trim()
                    }
                    logger?.logInfo("✓ Найден статус (подход 3): '$status' из '$text'")
                }
            }
            
            logger?.logInfo("Итоговый статус: '$status'")
            
            // Парсинг Data Limit
            val dataLimitParaElement = document.select("p:contains(Data Limit:)").firstOrNull()
            val dataLimitParaText = dataLimitParaElement?.text()
            logger?.logInfo("Текст лимита данных: $dataLimitParaText")
            var dataLimit: String? = null
            dataLimitParaText?.let { text ->
                val patterns = listOf(
                    "Data Limit:\\s*([0-9.]+\\s*GB)", 
                    "Data Limit:\\s*([0-9.]+\\s*MB)",
                    "Data Limit:\\s*([0-9.]+)",
                    "([0-9.]+\\s*GB)",
                    "([0-9.]+\\s*MB)"
                )
                // Labelled patterns come first, then unlabelled ones. "Data Limit: 50 GB" gives
                // "50 GB", "Data Limit: 512MB" gives "512MB", "Data Limit: 100" gives "100", and
                // "Data Limit: unlimited" gives null.
                for (pattern in patterns) {
                    val match = Regex(pattern).find(text)
                    if (match != null) {
                        dataLimit = match.groupValues[1]
                        logger?.logInfo("Извлеченный лимит данных (паттерн '$pattern'): $dataLimit")
                        break
                    }
                }
            }
            
            // Парсинг Data Used
            val dataUsedParaElement = document.select("p:contains(Data Used:)").firstOrNull()
            val dataUsedParaText = dataUsedParaElement?.text()
            logger?.logInfo("Текст использованных данных: $dataUsedParaText")
            var dataUsed: String? = null
            dataUsedParaText?.let { text ->
                val patterns = listOf(
                    "Data Used:\\s*([0-9.]+\\s*GB)", 
                    "Data Used:\\s*([0-9.]+\\s*MB)",
                    "Data Used:\\s*([0-9.]+)",
                    "([0-9.]+\\s*GB)",
                    "([0-9.]+\\s*MB)"
                )
                // Same order and fallbacks as for Data Limit, applied to the "Data Used:"
                // paragraph.
                for (pattern in patterns) {
                    val match = Regex(pattern).find(text)
                    if (match != null) {
                        dataUsed = match.groupValues[1]
                        logger?.logInfo("Извлеченные использованные данные (паттерн '$pattern'): $dataUsed")
                        break
                    }
                }
            }
            
            // Парсинг Expiration Date
            val expirationParaElement = document.select("p:contains(Expiration Date:)").firstOrNull()
            val expirationParaText = expirationParaElement?.text()
            logger?.logInfo("Текст даты истечения: $expirationParaText")
            var expirationDate: String? = null
            
            expirationParaText?.let { text ->
                val patterns = listOf(
                    // Дата со временем
                    "(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})",
                    // Только дата
                    "(\\d{4}-\\d{2}-\\d{2})", 
                    "(\\d{2}/\\d{2}/\\d{4})", 
                    "(\\d{2}\\.\\d{2}\\.\\d{4})"
                )
                // Date-with-time is tried first so that the time is not cut off by the date-only
                // pattern. The value is kept as matched text and never converted to a date type.
                for (pattern in patterns) {
                    val match = Regex(pattern).find(text)
                    if (match != null) {
                        expirationDate = match.groupValues[1]
                        logger?.logInfo("Извлеченная дата истечения (паттерн '$pattern'): $expirationDate")
                        break
                    }
                }
            }
            
            // Any single field is enough to produce a result; missing fields stay null.
            if (status != null || dataLimit != null || dataUsed != null || expirationDate != null) {
                val subscriptionInfo = SubscriptionInfo(
                    status = status,
                    dataLimit = dataLimit,
                    dataUsed = dataUsed,
                    expirationDate = expirationDate
                )
                logger?.logInfo("Создана информация о подписке: $subscriptionInfo")
                subscriptionInfo
            } else {
                logger?.logInfo("Не найдена информация о подписке в HTML")
                logger?.logInfo("Весь текст документа: ${document.text()}")
                null
            }
        } catch (e: Exception) {
            logger?.logError("Ошибка парсинга информации о подписке", e)
            null
        }
    }

    /**
     * title and subscriptionInfo may be null; nodes is empty rather than null when nothing parses.
     */
    data class ParseResult(
        val title: String?,
        val nodes: List<ParsedNode>,
        val subscriptionInfo: SubscriptionInfo? = null
    )

    /**
     * name is the URI fragment, or the host when the fragment is blank or missing. pbk is non-null
     * because parseNode rejects URIs without it.
     */
    data class ParsedNode(
        val uri: String,
        val name: String,
        val host: String,
        val port: Int,
        val uuid: String,
        val flow: String?,
        val sni: String?,
        val fp: String?,
        val pbk: String,
        val sid: String?,
        val type: String?,
        val security: String?
    )

    /**
     * All fields are raw strings taken from page text, such as "50 GB"; title defaults to null and
     * is never set by the parser.
     */
    data class SubscriptionInfo(
        val status: String?,
        val dataLimit: String?,
        val dataUsed: String?,
        val expirationDate: String?,
        val title: String? = null,
    )
}
