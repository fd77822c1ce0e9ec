/*
 * Records the progress of one cloud-phone connection on a single open span held in static state.
 * beginCloudPhoneConnect must come first. While no span is open, reportStage and addEvent drop
 * their event, though reportStage still logs it. endCloudPhoneConnect closes the span and clears
 * it, so later events are dropped until the next begin. setSourceComponent stamps every later
 * event and the end attributes, and begin resets the component to APP. Every ended span goes to
 * two processors: the log exporter, and a hook that forwards to whatever exporter setExporterHook
 * last set.
 */
package org.zendeza.utils;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.exporter.logging.LoggingSpanExporter;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

/**
 * OpenTelemetry tracing of a cloud-phone connection: one "cloudphone.connect" span per connection,
 * each stage (and extra event) recorded as a span event tagged with the component last set, the span
 * ended ok or failed with its reason. Spans are exported to the log (no collector); the token is
 * recorded only as a SHA-256 prefix.
 */
public final class SpanReporter {

    private static final String TAG = "SpanReporter";
    private static final AttributeKey<String> COMPONENT = AttributeKey.stringKey("component");
    private static final AttributeKey<Boolean> OK = AttributeKey.booleanKey("ok");
    private static final AttributeKey<String> DETAIL = AttributeKey.stringKey("detail");

    /**
     * Created lazily, and only from the synchronized begin method, so a single provider and tracer
     * exist.
     */
    private static Tracer sTracer;
    private static Span sConnectSpan;
    private static String sSourceComponent = "APP";
    /**
     * Both set and read without the class lock, so volatile makes a new hook visible to the thread
     * that ends a span.
     */
    private static volatile SpanExporter sExporterHook;

    private SpanReporter() {
    }

    /** An extra exporter that also gets every ended span (null to remove). */
    public static void setExporterHook(SpanExporter exporter) {
        sExporterHook = exporter;
    }

    private static Tracer tracer() {
        if (sTracer == null) {
            SdkTracerProvider provider = SdkTracerProvider.builder()
                    .addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create()))
                    .addSpanProcessor(SimpleSpanProcessor.create(new HookExporter()))
                    .build();
            sTracer = provider.get("org.zendeza.cloudphone");
        }
        return sTracer;
    }

    /** Starts the connect span; an earlier one still open ends as replaced. */
    public static synchronized void beginCloudPhoneConnect(String token, String uuid, String type) {
        if (sConnectSpan != null) {
            // Without this, a second begin would leave the earlier span open and unreachable. It
            // is ended as an error so both exporters still receive it.
            sConnectSpan.setStatus(StatusCode.ERROR, "REPLACED");
            sConnectSpan.end();
        }
        sSourceComponent = "APP";
        sConnectSpan = tracer().spanBuilder("cloudphone.connect")
                .setAttribute("cloudphone.type", String.valueOf(type))
                .setAttribute("cloudphone.uuid", String.valueOf(uuid))
                .setAttribute("cloudphone.token_sha256", hashToken(token))
                .startSpan();
        Log.e(TAG, "OTel begin type=" + type);
    }

    public static synchronized void setSourceComponent(String component) {
        sSourceComponent = component;
    }

    public static synchronized void reportStage(String name, boolean ok, String detail) {
        Log.e(TAG, "OTel stage " + sSourceComponent + "/" + name + " ok=" + ok + (detail != null ? " " + detail : ""));
        if (sConnectSpan == null) {
            return;
        }
        AttributesBuilder attrs = Attributes.builder().put(COMPONENT, sSourceComponent).put(OK, ok);
        // detail is added only when non-empty, so null and "" both give an event that carries just
        // the component and ok.
        if (!TextUtils.isEmpty(detail)) {
            attrs.put(DETAIL, detail);
        }
        sConnectSpan.addEvent(name, attrs.build());
    }

    public static synchronized void addEvent(String name, String detail) {
        if (sConnectSpan == null) {
            return;
        }
        AttributesBuilder attrs = Attributes.builder().put(COMPONENT, sSourceComponent);
        if (!TextUtils.isEmpty(detail)) {
            attrs.put(DETAIL, detail);
        }
        sConnectSpan.addEvent(name, attrs.build());
    }

    /** Ends the open connect span; without one (already ended) only logs. */
    public static synchronized void endCloudPhoneConnect(boolean ok, String reason) {
        Log.e(TAG, "OTel end ok=" + ok + " reason=" + reason);
        if (sConnectSpan == null) {
            return;
        }
        // The component current at the end is recorded, so the last setSourceComponent shows where
        // the connection ended.
        sConnectSpan.setAttribute("end.component", sSourceComponent);
        sConnectSpan.setAttribute("end.reason", String.valueOf(reason));
        if (ok) {
            sConnectSpan.setStatus(StatusCode.OK);
        } else {
            sConnectSpan.setStatus(StatusCode.ERROR, String.valueOf(reason));
        }
        sConnectSpan.end();
        // Clearing the span makes a repeated end only log.
        sConnectSpan = null;
    }

    private static String hashToken(String token) {
        // A null or empty token is recorded as "empty" rather than as the hash of an empty string.
        if (TextUtils.isEmpty(token)) {
            return "empty";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Only the first 8 digest bytes are kept, giving 16 hex characters. The token itself
            // never goes into the span.
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure to hash records "unavailable", so begin still starts the span.
            return "unavailable";
        }
    }

    private static final class HookExporter implements SpanExporter {
        @Override
        public CompletableResultCode export(Collection<SpanData> spans) {
            SpanExporter hook = sExporterHook;
            // With no hook set, export reports success, so the processor sees no failure.
            return hook != null ? hook.export(spans) : CompletableResultCode.ofSuccess();
        }

        @Override
        public CompletableResultCode flush() {
            return CompletableResultCode.ofSuccess();
        }

        @Override
        public CompletableResultCode shutdown() {
            return CompletableResultCode.ofSuccess();
        }
    }
}
