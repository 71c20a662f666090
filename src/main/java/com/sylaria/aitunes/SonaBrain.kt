/*
 * Maps a free-text question to one of a fixed set of reply strings, with no network call. answer
 * trims and lowercases the input, then answerInternal tests substring rules in order and returns
 * the first match, so an earlier rule wins when a question holds keywords from several. A query
 * that matches no rule, or any throw during matching, yields the fallback reply.
 */
package com.sylaria.aitunes

/**
 * Sona's offline brain: small topic rules tuned to AI Tunes' own features,
 * plans and prices. No network call and no model.
 */
object SonaBrain {

    fun greeting(): String =
        "Hi, I'm Sona! 👋 Ask me anything about using AI Tunes — plans, " +
        "downloads, the free trial, or finding music."

    /**
     * Normalising first lets the rules compare against lowercase keywords only; for example, "
     * Plans? " becomes "plans?" and hits the plan rule.
     */
    fun answer(rawQuery: String): String = try {
        answerInternal(rawQuery.trim().lowercase())
    } catch (t: Throwable) {
        fallback()
    }

    private fun answerInternal(q: String): String = when {
        // Whitespace-only input also ends up here, since the trim has already emptied it.
        q.isEmpty() -> "Ask me something about AI Tunes — try one of the suggestions above!"

        // && binds tighter than ||, so this reads (contains "hi" and is shorter than 6 chars) or
        // is exactly "hello" or "hey"; "hi!" greets, but "hello there" falls through.
        q.contains("hi") && q.length < 6 || q == "hello" || q == "hey" -> greeting()

        // Order matters: specific topics before the generic ones.
        q.contains("plan") || q.contains("price") || q.contains("cost") ||
            q.contains("2.99") || q.contains("4.99") || q.contains("premium") ||
            q.contains("plus") || q.contains("standard") || q.contains("subscri") ->
            "Three tiers:\n\n" +
            "• Free — \$0: banner ads, 6 skips per hour.\n" +
            "• Standard — \$2.99/month: no ads, 30 skips per hour, full rap station.\n" +
            "• Plus — \$4.99/month: no ads, unlimited skips, full rap station.\n\n" +
            "Tap the Premium tab to choose. You can cancel anytime in the Google Play Store."

        // Follows the plan rule, so "plus skips" gets the plan answer rather than this one.
        q.contains("skip") ->
            "Skip limits reset every hour:\n\n" +
            "• Free: 6 skips per hour.\n" +
            "• Standard (\$2.99/month): 30 skips per hour.\n" +
            "• Plus (\$4.99/month): unlimited skips."

        // Follows the skip rule, so "free skips" gets the skip limits, while "is it free" lands
        // here.
        q.contains("trial") || q.contains("free") || q.contains("how long") ->
            "You get a 7-day free trial with full access (ads, 6 skips per hour). " +
            "After it ends, you'll need Standard or Plus to keep listening."

        // Checked before the ads regex below.
        q.contains("download") || q.contains("offline") ->
            "AI Tunes is streaming-only — there are no downloads. Just tap any track and it plays."

        // Matches "ad" or "ads" as a word, and "advert", so "add" or "download" don't get the ads
        // answer.
        q.contains(Regex("\\bads?\\b|advert")) ->
            "Ads keep the free trial free. Subscribing to either Standard or Plus removes them completely."

        // A plain substring test, so a word such as "unlock" also matches.
        q.contains("bonus") || q.contains("lock") ->
            "Bonus tracks (marked with a 🔒 PLUS badge) need AI Tunes Plus. " +
            "There aren't any bonus tracks in the station right now."

        // The stem "librar" covers both "library" and "libraries".
        q.contains("librar") || q.contains("like") || q.contains("heart") ||
            q.contains("favor") || q.contains("favour") ->
            "Tap the ♡ heart on any track to save it — your liked songs live in the Library tab."

        // These broad words sit late so that more specific topics win; "download songs" gets the
        // download answer.
        q.contains("find") || q.contains("search") || q.contains("genre") ||
            q.contains("browse") || q.contains("music") || q.contains("song") ||
            q.contains("track") ->
            "Two ways to find music:\n\n" +
            "• Search bar at the top of Home — type a title or genre.\n" +
            "• The genre rail — tap a card to browse it."

        // Substring matching means "playlist" also lands here.
        q.contains("play") || q.contains("background") || q.contains("pause") ->
            "Tap any track to play it. Music keeps playing in the background — " +
            "you can change that in More → Settings. The mini-player at the bottom " +
            "jumps you back to the full player."

        // "sign" covers "sign in", "sign up" and "signup".
        q.contains("login") || q.contains("log in") || q.contains("account") ||
            q.contains("sign") ->
            "AI Tunes doesn't use accounts — your subscription is handled by your " +
            "Google Play account, and your likes stay on this device."

        // Reached only when no earlier keyword appears; "cancel my subscription" contains
        // "subscri" and so gets the plan answer.
        q.contains("cancel") || q.contains("refund") ->
            "You can cancel anytime in the Google Play Store app under Payments & subscriptions. " +
            "Refunds follow Google Play's policies."

        q.contains("sona") || q.contains("who are you") || q.contains("your name") ->
            "I'm Sona, your in-app helper! I live right here in AI Tunes — " +
            "ask me about plans or finding music."

        // Matches both "thanks" and "thank you".
        q.contains("thank") -> "Anytime! 🎵 Enjoy the music."

        else -> fallback()
    }

    /**
     * Shared by the no-match branch and by the exception path in answer.
     */
    private fun fallback(): String =
        "Hmm, I'm not sure about that one. Try asking about plans, the free trial, " +
        "ads, or finding music!"
}
