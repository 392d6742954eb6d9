package com.fenbetor.enwriter.stub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/** Test code only: the one way to make a stand-in account a paying member. */
public final class TestMembership {
    private TestMembership() { }

    /**
     * Makes the account for this email a paying member on every running stand-in service,
     * creating the account if it has not signed in yet.
     */
    public static void markPaid(String email) {
        if (StubService.RUNNING.isEmpty()) throw new IllegalStateException("No stub service is running.");
        for (StubService service : StubService.RUNNING) {
            StubService.Account account = service.accounts.computeIfAbsent(
                    StubService.normalEmail(email), StubService.Account::new);
            synchronized (account) {
                account.paid = true;
                account.memberEnd = OffsetDateTime.now(ZoneOffset.UTC).plusDays(30)
                        .truncatedTo(ChronoUnit.SECONDS).toString();
            }
        }
    }
}
