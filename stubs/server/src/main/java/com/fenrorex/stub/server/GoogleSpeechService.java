/*
 * Stand-in for Google Cloud Speech v1 (part of the stand-in server): the gRPC Speech service on
 * speech.googleapis.com:443 (TLS, 127.0.0.2). It checks the x-goog-api-key header (UNAUTHENTICATED
 * otherwise) and, since it cannot recognise speech, its transcripts say how long the audio was:
 * Recognize answers once; StreamingRecognize, once it has heard speech (a chunk of 12 dB or more), gives an
 * interim result for each chunk of audio and the final result when the client half-closes or, with
 * single_utterance, after 500 ms of quiet after speech; a stream without speech gets no result.
 */
package com.fenrorex.stub.server;

import com.google.cloud.speech.v1.RecognizeRequest;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

public class GoogleSpeechService extends SpeechGrpc.SpeechImplBase {

    private static final Metadata.Key<String> API_KEY = Metadata.Key.of("x-goog-api-key", Metadata.ASCII_STRING_MARSHALLER);

    private final StandInServer server;

    GoogleSpeechService(StandInServer server) {
        this.server = server;
    }

    /** serves on host:443 with the test certificate */
    Server start(String host, String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "changeit".toCharArray());
        ServerInterceptor checkKey = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                // Only the x-goog-api-key header is accepted here; a call authorised with an OAuth
                // bearer token is rejected, although Google also accepts those.
                if (!server.keys.get("google_speech_key").equals(headers.get(API_KEY))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("API key not valid"), new Metadata());
                    return new ServerCall.Listener<Q>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
        return NettyServerBuilder.forAddress(new InetSocketAddress(host, 443),
                        TlsServerCredentials.newBuilder().keyManager(factory.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(this, checkKey))
                .build().start();
    }

    static String transcript(long bytes) {
        return "audio of " + bytes / 32 + " ms";
    }

    @Override
    public void recognize(RecognizeRequest request, StreamObserver<RecognizeResponse> reply) {
        StandInServer.log("google Recognize, " + request.getAudio().getContent().size() + " bytes");
        // A result is returned even for empty or silent audio, whereas Google returns no results
        // when it hears no speech.
        reply.onNext(RecognizeResponse.newBuilder().addResults(SpeechRecognitionResult.newBuilder()
                .addAlternatives(alternative(request.getAudio().getContent().size(), 0.95f))).build());
        reply.onCompleted();
    }

    @Override
    public StreamObserver<StreamingRecognizeRequest> streamingRecognize(final StreamObserver<StreamingRecognizeResponse> reply) {
        return new StreamObserver<StreamingRecognizeRequest>() {
            private boolean singleUtterance;
            private boolean done;
            private long bytes;
            private long loudBytes;
            private long quietBytes;

            @Override
            public synchronized void onNext(StreamingRecognizeRequest request) {
                // A config message is accepted at any point in the stream; Google requires it to
                // be the first message only.
                if (request.hasStreamingConfig()) {
                    singleUtterance = request.getStreamingConfig().getSingleUtterance();
                    return;
                }
                ByteString audio = request.getAudioContent();
                if (done || audio.isEmpty()) {
                    return;
                }
                bytes += audio.size();
                if (volume(audio) >= 12) {
                    loudBytes += audio.size();
                    quietBytes = 0;
                } else {
                    quietBytes += audio.size();
                }
                if (loudBytes > 0) {
                    reply.onNext(response(false));
                }
                // Ending on quiet sends no END_OF_SINGLE_UTTERANCE speech event, which Google
                // sends in single_utterance mode.
                if (singleUtterance && loudBytes > 0 && quietBytes >= 16000) {
                    finish();
                }
            }

            private void finish() {
                done = true;
                if (loudBytes > 0) {
                    reply.onNext(response(true));
                }
                reply.onCompleted();
            }

            private StreamingRecognizeResponse response(boolean isFinal) {
                return StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
                        .setIsFinal(isFinal).addAlternatives(alternative(bytes, isFinal ? 0.95f : 0f))).build();
            }

            @Override
            public void onError(Throwable t) {
                done = true;
            }

            @Override
            public synchronized void onCompleted() {
                if (!done) {
                    StandInServer.log("google StreamingRecognize, " + bytes + " bytes");
                    finish();
                }
            }
        };
    }

    private static SpeechRecognitionAlternative alternative(long bytes, float confidence) {
        return SpeechRecognitionAlternative.newBuilder().setTranscript(transcript(bytes)).setConfidence(confidence).build();
    }

    /** decibels of 16-bit little-endian PCM */
    private static int volume(ByteString audio) {
        double sum = 0;
        int count = audio.size() / 2;
        for (int i = 0; i < count; i++) {
            short sample = (short) ((audio.byteAt(2 * i) & 0xFF) | (audio.byteAt(2 * i + 1) << 8));
            sum += sample * sample;
        }
        return count == 0 || sum <= count ? 0 : (int) (10 * Math.log10(sum / count));
    }
}
