/*
 * Checks that SpanReporter turns one begin/end pair into one exported "cloudphone.connect" span. A
 * successful end gives status OK, and a failed end gives status ERROR with the end reason as its
 * description. Each stage and event is stamped with the component most recently set through
 * setSourceComponent. An in-memory SpanExporter is installed as the reporter's hook and collects
 * the exported spans, and tearDown removes it again.
 */
package org.zendeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendeza.utils.SpanReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

@RunWith(RobolectricTestRunner.class)
public class SpanReporterTest {
    /**
     * Receives every SpanData the hook is given, in export order, so index 0 is the first span
     * ended after the hook was set.
     */
    private final List<SpanData> spans = new ArrayList<>();

    @After
    public void tearDown() {
        // The hook is set through a static method, so it is reset with null after each test rather
        // than left writing into this instance's list.
        SpanReporter.setExporterHook(null);
    }

    @Test
    public void connectSpanWithStagesEndsOkOrFailed() {
        SpanReporter.endCloudPhoneConnect(false, "earlier test"); // the reporter is process-wide
        // The hook is installed only after the cleanup call above, so a span that call ends is not
        // collected; only the two spans ended below are counted.
        SpanReporter.setExporterHook(new SpanExporter() {
            public CompletableResultCode export(Collection<SpanData> s) { spans.addAll(s); return CompletableResultCode.ofSuccess(); }

            public CompletableResultCode flush() { return CompletableResultCode.ofSuccess(); }

            public CompletableResultCode shutdown() { return CompletableResultCode.ofSuccess(); }
        });

        // The first argument is asserted below never to appear in the exported attributes.
        SpanReporter.beginCloudPhoneConnect("secret-token", "u1", "ggyun");
        // The component set here stamps each later stage or event until it is changed, so
        // RTC_STUN_INFO gets SDP and ICE_CANDIDATE gets ICE.
        SpanReporter.setSourceComponent("SDP");
        SpanReporter.reportStage("RTC_STUN_INFO", true, "phoneType=huaweix2");
        SpanReporter.setSourceComponent("ICE");
        SpanReporter.addEvent("ICE_CANDIDATE", "c1");
        SpanReporter.endCloudPhoneConnect(true, "CONNECTED");
        SpanReporter.endCloudPhoneConnect(true, "COMPLETED"); // no span left: nothing more exported

        SpanReporter.beginCloudPhoneConnect("secret-token", "u1", "ggyun");
        SpanReporter.setSourceComponent("SIGNAL");
        SpanReporter.endCloudPhoneConnect(false, "KICK_STREAMING");

        // Two begin/end pairs give exactly two spans; the repeated end on the first connect adds
        // none.
        assertEquals(2, spans.size());
        SpanData ok = spans.get(0);
        assertEquals("cloudphone.connect", ok.getName());
        assertEquals(StatusCode.OK, ok.getStatus().getStatusCode());
        List<String> events = new ArrayList<>();
        // Each event is flattened to name@component so that order and component tags can be
        // compared in one list.
        for (EventData e : ok.getEvents()) events.add(e.getName() + "@" + e.getAttributes().get(AttributeKey.stringKey("component")));
        assertEquals(List.of("RTC_STUN_INFO@SDP", "ICE_CANDIDATE@ICE"), events);
        // The whole attribute map's text is searched, so the token must be absent under every key,
        // not just one.
        assertFalse(ok.getAttributes().toString().contains("secret-token"));

        SpanData failed = spans.get(1);
        assertEquals(StatusCode.ERROR, failed.getStatus().getStatusCode());
        assertEquals("KICK_STREAMING", failed.getStatus().getDescription());
        // end.component records the component current at the end call, which is SIGNAL here and
        // not the SDP or ICE used in the first span.
        assertEquals("SIGNAL", failed.getAttributes().get(AttributeKey.stringKey("end.component")));
    }
}
