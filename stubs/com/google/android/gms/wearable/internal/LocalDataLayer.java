/*
 * Stand-in (not Google's code) for the Wear OS data layer that Google Play services runs on a
 * device: the real play-services-wearable client cannot run here. This engine keeps nodes, data
 * items, messages, capabilities and remote activity starts as files in one folder, so the watch app
 * and the phone app, run one after the other (separate JVMs) or in one JVM, really exchange data.
 *
 * Folder: system property "wear.datalayer.dir", default "target/datalayer":
 *   nodes/watch.properties, nodes/phone.properties   id, displayName, capabilities (comma list)
 *   items/<nodeId>/<URL-encoded path>                DataMap bytes of the item wear://<nodeId><path>
 *   inbox/<nodeId>/<millis>-<requestId>.msg          messages waiting for that node
 *   intents/<nodeId>/<millis>-<n>.intent             remote activity starts (Intent.toUri) for that node
 * The device is a watch when its PackageManager has FEATURE_WATCH, else a phone; each kind has one
 * node. The running app is the Application that used a Wearable client most recently for the first
 * time; that first use starts its poller on the main looper, which every 500 ms hands its node's
 * messages to the listeners and manifest services (one at a time, the next once the main looper is
 * idle again), starts its remote intents, and reports changed data items and capabilities.
 */
package com.google.android.gms.wearable.internal;

import android.app.Application;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalDataLayer {
    private static final String TAG = "LocalDataLayer";
    private static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    private static final String WATCH = "watch";
    public static final String PHONE = "phone";
    private static final long POLL_MS = 500;

    private static final Map<Context, Boolean> sSeenApps = new WeakHashMap<>();
    private static final AtomicInteger sCounter = new AtomicInteger(new Random().nextInt(1 << 24));
    private static LocalDataLayer sCurrent;

    private final Context mApp;
    private final NodeImpl mLocalNode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<DataClient.OnDataChangedListener> mDataListeners = new CopyOnWriteArrayList<>();
    private final List<MessageClient.OnMessageReceivedListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<CapabilityClient.OnCapabilityChangedListener>> mCapabilityListeners = new HashMap<>();
    private final Map<String, Set<Node>> mCapabilityNodes = new HashMap<>();
    private final Map<File, byte[]> mItems = new HashMap<>();

    /** The data layer of the app that owns this context; a new Application starts a new run. */
    public static synchronized LocalDataLayer of(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sCurrent != null && sCurrent.mApp == app) {
            return sCurrent;
        }
        LocalDataLayer layer = new LocalDataLayer(app);
        // A call from an earlier run (a thread that outlived its app) is served, but not polled.
        if (sSeenApps.put(app, Boolean.TRUE) == null) {
            sCurrent = layer;
            layer.mHandler.post(layer.mPoll);
        }
        return layer;
    }

    private static synchronized boolean isCurrent(LocalDataLayer layer) {
        return sCurrent == layer;
    }

    private static File folder() {
        return new File(System.getProperty("wear.datalayer.dir", "target/datalayer"));
    }

    private LocalDataLayer(Context app) {
        mApp = app;
        String kind = app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH) ? WATCH : PHONE;
        int id = app.getResources().getIdentifier("android_wear_capabilities", "array", app.getPackageName());
        mLocalNode = advertise(kind, id == 0 ? new String[0] : app.getResources().getStringArray(id));
        for (File file : itemFiles()) {
            mItems.put(file, read(file));
        }
    }

    // ---- nodes and capabilities

    /** Creates the node of this kind on first use (random hex id) and records its capabilities. */
    private static synchronized NodeImpl advertise(String kind, String[] capabilities) {
        File file = new File(folder(), "nodes/" + kind + ".properties");
        Properties props = readProperties(file);
        if (props == null) {
            props = new Properties();
            props.setProperty("id", String.format(Locale.ROOT, "%08x", new Random().nextInt()));
            props.setProperty("displayName", kind);
        }
        props.setProperty("capabilities", String.join(",", capabilities));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "Wear data layer stand-in: the " + kind + " node");
            write(file, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot keep the " + kind + " node in " + file, e);
        }
        return NodeImpl.from(props);
    }

    private static Properties readProperties(File file) {
        byte[] bytes = read(file);
        if (bytes == null) {
            return null;
        }
        Properties props = new Properties();
        try {
            props.load(new ByteArrayInputStream(bytes));
            return props;
        } catch (IOException e) {
            return null;
        }
    }

    /** True when a node of that kind ("watch" or "phone") was ever started with this folder. */
    public static boolean nodeExists(String kind) {
        return read(new File(folder(), "nodes/" + kind + ".properties")) != null;
    }

    private List<NodeImpl> otherNodes() {
        List<NodeImpl> nodes = new ArrayList<>();
        for (String kind : new String[] {WATCH, PHONE}) {
            Properties props = readProperties(new File(folder(), "nodes/" + kind + ".properties"));
            if (props != null && !mLocalNode.getId().equals(props.getProperty("id"))) {
                nodes.add(NodeImpl.from(props));
            }
        }
        return nodes;
    }

    private NodeImpl findNode(String nodeId) {
        List<NodeImpl> nodes = otherNodes();
        nodes.add(mLocalNode);
        return nodes.stream().filter(node -> node.getId().equals(nodeId)).findFirst().orElse(null);
    }

    public Node localNode() {
        return mLocalNode;
    }

    public List<Node> connectedNodes() {
        return new ArrayList<>(otherNodes());
    }

    /** A watch's companion on the phone is the Wear OS app; null for a phone or an unknown node. */
    public String companionPackage(String nodeId) {
        NodeImpl node = findNode(nodeId);
        return node != null && WATCH.equals(node.getDisplayName()) ? "com.google.android.wearable.app" : null;
    }

    /** The other nodes advertising the capability. */
    public CapabilityInfo capability(String name) {
        Set<Node> nodes = new HashSet<>();
        for (NodeImpl node : otherNodes()) {
            if (node.capabilities().contains(name)) {
                nodes.add(node);
            }
        }
        return new CapabilityInfoImpl(name, Collections.unmodifiableSet(nodes));
    }

    public synchronized void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String name) {
        mCapabilityNodes.putIfAbsent(name, capability(name).getNodes());
        mCapabilityListeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public synchronized boolean removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String name) {
        List<CapabilityClient.OnCapabilityChangedListener> listeners = mCapabilityListeners.get(name);
        return listeners != null && listeners.remove(listener);
    }

    // ---- data items

    private static File itemFile(String nodeId, String path) {
        return new File(folder(), "items/" + nodeId + "/" + URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    private static List<File> itemFiles() {
        List<File> files = new ArrayList<>();
        for (File dir : list(new File(folder(), "items"))) {
            files.addAll(list(dir));
        }
        return files;
    }

    private static DataItem itemOf(File file, byte[] data) {
        return new DataItemImpl(new Uri.Builder().scheme("wear").authority(file.getParentFile().getName())
                .path(URLDecoder.decode(file.getName(), StandardCharsets.UTF_8)).build(), data);
    }

    /** The item at wear://nodeId/path of any node, or null when there is none. */
    public DataItem getDataItem(Uri uri) {
        File file = itemFile(uri.getAuthority(), uri.getPath());
        byte[] data = read(file);
        return data == null ? null : itemOf(file, data);
    }

    /** Stores the item under the local node; the data listeners hear of it when its data changed. */
    public DataItem putDataItem(String path, byte[] data) throws IOException {
        File file = itemFile(mLocalNode.getId(), path);
        DataItem item = itemOf(file, data);
        synchronized (this) {
            write(file, data);
            if (Arrays.equals(mItems.put(file, data), data)) {
                return item;
            }
        }
        mHandler.post(() -> dispatchDataChanged(item));
        return item;
    }

    private void dispatchDataChanged(DataItem item) {
        for (DataClient.OnDataChangedListener listener : mDataListeners) {
            DataEvent event = new DataEventImpl(DataEvent.TYPE_CHANGED, item);
            listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
        }
    }

    public void addDataListener(DataClient.OnDataChangedListener listener) {
        mDataListeners.add(listener);
    }

    public boolean removeDataListener(DataClient.OnDataChangedListener listener) {
        return mDataListeners.remove(listener);
    }

    // ---- messages

    /** Puts the message in the node's inbox and returns its request id; fails for an unknown node. */
    public int sendMessage(String nodeId, String path, byte[] data) throws IOException {
        if (findNode(nodeId) == null) {
            throw new IOException("Target node not connected: " + nodeId);
        }
        int requestId = sCounter.incrementAndGet() & 0x7fffffff;
        byte[] payload = data == null ? new byte[0] : data;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(requestId);
        out.writeUTF(mLocalNode.getId());
        out.writeUTF(path);
        out.writeInt(payload.length);
        out.write(payload);
        write(new File(folder(), "inbox/" + nodeId + "/" + fileName(requestId, ".msg")), bytes.toByteArray());
        return requestId;
    }

    public void addMessageListener(MessageClient.OnMessageReceivedListener listener) {
        mMessageListeners.add(listener);
    }

    public boolean removeMessageListener(MessageClient.OnMessageReceivedListener listener) {
        return mMessageListeners.remove(listener);
    }

    /** Hands one message to the listeners, then to each service the manifest declares for its path. */
    private void deliverMessage(byte[] bytes) {
        MessageEventImpl event;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int requestId = in.readInt();
            String source = in.readUTF();
            String path = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            event = new MessageEventImpl(requestId, source, path, data);
        } catch (IOException e) {
            Log.e(TAG, "Unreadable message in " + folder(), e);
            return;
        }
        for (MessageClient.OnMessageReceivedListener listener : mMessageListeners) {
            listener.onMessageReceived(event);
        }
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + event.sourceNodeId() + event.getPath()))
                .setPackage(mApp.getPackageName());
        for (ResolveInfo info : mApp.getPackageManager().queryIntentServices(intent, 0)) {
            runService(info.serviceInfo.name, event);
        }
    }

    /** As the system would: create the service, attach it to the app, onCreate, the message, onDestroy. */
    private void runService(String className, MessageEvent event) {
        WearableListenerService service;
        try {
            service = (WearableListenerService) Class.forName(className, true, mApp.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            Context base = mApp instanceof ContextWrapper ? ((ContextWrapper) mApp).getBaseContext() : mApp;
            if (mApp instanceof Application) {
                Service.class.getMethod("attach", Context.class, Class.forName("android.app.ActivityThread"), String.class,
                        IBinder.class, Application.class, Object.class).invoke(service, base, null, className, null, mApp, null);
            } else {
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(service, base);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "Cannot start the listener service " + className, e);
            return;
        }
        service.onCreate();
        try {
            service.onMessageReceived(event);
        } finally {
            service.onDestroy();
        }
    }

    // ---- remote activities

    /** Sends the intent to the other node, whose app starts it; false when there is no other node. */
    public boolean startRemoteActivity(Intent intent) {
        List<NodeImpl> nodes = otherNodes();
        if (nodes.isEmpty()) {
            return false;
        }
        File file = new File(folder(), "intents/" + nodes.get(0).getId() + "/"
                + fileName(sCounter.incrementAndGet() & 0x7fffffff, ".intent"));
        try {
            write(file, intent.toUri(Intent.URI_INTENT_SCHEME).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot send the remote intent", e);
            return false;
        }
    }

    private void startIntent(byte[] bytes) {
        try {
            Intent intent = Intent.parseUri(new String(bytes, StandardCharsets.UTF_8), Intent.URI_INTENT_SCHEME);
            mApp.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.w(TAG, "Cannot start the remote intent", e);
        }
    }

    // ---- the poller of the running app

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            if (!isCurrent(LocalDataLayer.this)) {
                return;
            }
            mHandler.postDelayed(this, POLL_MS);
            boolean delivered = false;
            for (File file : list(new File(folder(), "inbox/" + mLocalNode.getId()))) {
                if (delivered) {
                    // one message at a time: the next waits until the main looper has done what this one started
                    Looper.myQueue().addIdleHandler(() -> {
                        mHandler.removeCallbacks(this);
                        mHandler.post(this);
                        return false;
                    });
                    break;
                }
                byte[] message = take(file);
                if (message != null) {
                    deliverMessage(message);
                    delivered = true;
                }
            }
            for (File file : list(new File(folder(), "intents/" + mLocalNode.getId()))) {
                byte[] intent = take(file);
                if (intent != null) {
                    startIntent(intent);
                }
            }
            pollItems();
            pollCapabilities();
        }
    };

    private void pollItems() {
        List<DataItem> changed = new ArrayList<>();
        synchronized (this) {
            for (File file : itemFiles()) {
                byte[] data = read(file);
                if (data != null && !Arrays.equals(mItems.put(file, data), data)) {
                    changed.add(itemOf(file, data));
                }
            }
        }
        changed.forEach(this::dispatchDataChanged);
    }

    private void pollCapabilities() {
        Map<CapabilityInfo, List<CapabilityClient.OnCapabilityChangedListener>> changed = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, List<CapabilityClient.OnCapabilityChangedListener>> entry : mCapabilityListeners.entrySet()) {
                CapabilityInfo info = capability(entry.getKey());
                if (!info.getNodes().equals(mCapabilityNodes.put(entry.getKey(), info.getNodes()))) {
                    changed.put(info, entry.getValue());
                }
            }
        }
        changed.forEach((info, listeners) -> listeners.forEach(listener -> listener.onCapabilityChanged(info)));
    }

    // ---- files

    private static String fileName(int n, String suffix) {
        return String.format(Locale.ROOT, "%013d-%010d%s", System.currentTimeMillis(), n, suffix);
    }

    /** The files of a folder sorted by name (oldest first in a box), without those being written. */
    private static List<File> list(File dir) {
        File[] files = dir.listFiles((d, name) -> !name.startsWith("."));
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads and removes a file waiting for the local node; null when another reader took it. */
    private static byte[] take(File file) {
        byte[] bytes = read(file);
        return bytes != null && file.delete() ? bytes : null;
    }

    /** Writes through a hidden temporary file moved in place, so a reader never sees half a file. */
    private static void write(File file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        File tmp = new File(file.getParentFile(), "." + file.getName() + "." + sCounter.incrementAndGet() + ".tmp");
        Files.write(tmp.toPath(), bytes);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- values handed to the app

    private record NodeImpl(String getId, String getDisplayName, Set<String> capabilities) implements Node {
        static NodeImpl from(Properties props) {
            Set<String> capabilities = new HashSet<>(Arrays.asList(props.getProperty("capabilities", "").split(",")));
            capabilities.remove("");
            return new NodeImpl(props.getProperty("id"), props.getProperty("displayName"), capabilities);
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        /** One node whatever its capabilities, as the real nodes compare by id. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Node && getId.equals(((Node) o).getId());
        }

        @Override
        public int hashCode() {
            return getId.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + getDisplayName + ", id=" + getId + "}";
        }
    }

    private record CapabilityInfoImpl(String name, Set<Node> getNodes) implements CapabilityInfo {
    }

    private record DataItemImpl(Uri getUri, byte[] getData) implements DataItem {
    }

    private record DataEventImpl(int getType, DataItem getDataItem) implements DataEvent {
    }

    private record MessageEventImpl(int requestId, String sourceNodeId, String getPath, byte[] getData)
            implements MessageEvent {
    }
}
