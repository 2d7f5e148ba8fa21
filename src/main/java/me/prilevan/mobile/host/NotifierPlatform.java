/*
 * Abstracts the notification calls: posting children, summaries and notices, cancelling by id,
 * listing active ids and releasing intents.
 */
package me.prilevan.mobile.host;

import java.util.Set;

public interface NotifierPlatform {
    Set<Integer> activeIds();

    void cancel(int id);

    boolean getInteractive();

    void markNoticeSeen();

    boolean noticeOwed();

    boolean post(ChildSpec childSpec);

    boolean postNotice();

    boolean postSummary(SummarySpec summarySpec);

    void releaseIntents(int id);
}
