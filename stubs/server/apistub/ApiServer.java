// Stand-in for the app's web API server, which can't be had here. It keeps everything in memory,
// starts empty and answers each call from what it has stored, in the form the app parses.
// Run alone: java stubs/server/apistub/ApiServer.java PORT [VERSIONCODE PACKAGEFILE]
// (with a package, sftudinf offers it to apps whose version code is lower).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    private final HttpServer http;
    private final int newVerCode;
    private final File newPackage;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, List<Map<String, String>>> people = new HashMap<>();
    private final Map<String, List<Map<String, String>>> kept = new HashMap<>();
    private int lastUserNo = 10000;

    public ApiServer(int port, int newVerCode, File newPackage) throws IOException {
        this.newVerCode = newVerCode;
        this.newPackage = newPackage;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/Api/", this::api);
        http.createContext("/Upd/", this::download);
        http.start();
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // What the posts to a storing call (Transmitsua2, Transmits, userbinddevice, insdev) handed in.
    public synchronized List<Map<String, String>> kept(String api) {
        return new ArrayList<>(kept.getOrDefault(api, new ArrayList<>()));
    }

    public synchronized String answer(String api, Map<String, String> form) {
        switch (api) {
            case "userua2reg": {
                String name = form.getOrDefault("UserName", "").trim();
                if (name.isEmpty() || form.getOrDefault("UserPwd", "").isEmpty()) {
                    return result(false, "用户名或密码无效", "\"\"");
                }
                if (accounts.containsKey(name)) {
                    return result(false, "用户名已存在", "\"\"");
                }
                accounts.put(name, form.get("UserPwd"));
                return result(true, "", quote(name));
            }
            case "userua2login": {
                String pwd = accounts.get(form.getOrDefault("UserName", "").trim());
                return String.valueOf(pwd != null && pwd.equals(form.get("UserPwd")));
            }
            case "ua2reguser": {
                String agent = form.getOrDefault("PROUserName", "");
                List<Map<String, String>> list = people.computeIfAbsent(agent, k -> new ArrayList<>());
                for (Map<String, String> p : list) {
                    if (p.get("TrueName").equals(form.get("UserTrname")) && p.get("Mobile").equals(form.get("UserMobile"))) {
                        return result(false, "用户名已存在", "\"\"");
                    }
                }
                Map<String, String> p = new LinkedHashMap<>();
                p.put("UserName", "ua" + (++lastUserNo));
                p.put("Mobile", form.getOrDefault("UserMobile", ""));
                p.put("TrueName", form.getOrDefault("UserTrname", ""));
                p.put("Addr", form.getOrDefault("Addrhead", ""));
                list.add(p);
                return result(true, "", quote(p.get("UserName")));
            }
            case "gnua2users": {
                List<Map<String, String>> list = people.getOrDefault(form.getOrDefault("UserName", ""), new ArrayList<>());
                int size = Integer.parseInt(form.getOrDefault("PageSize", "10"));
                int from = Math.max(0, (Integer.parseInt(form.getOrDefault("PageNo", "1")) - 1) * size);
                StringBuilder data = new StringBuilder("[");
                for (int i = from; i < Math.min(list.size(), from + size); i++) {
                    Map<String, String> p = list.get(i);
                    data.append(i > from ? "," : "").append("{\"UserName\":").append(quote(p.get("UserName")))
                            .append(",\"Mobile\":").append(quote(p.get("Mobile")))
                            .append(",\"TrueName\":").append(quote(p.get("TrueName")))
                            .append(",\"Addr\":").append(quote(p.get("Addr"))).append("}");
                }
                return result(!list.isEmpty(), String.valueOf(list.size()), data.append("]").toString());
            }
            case "Transmitsua2":
            case "Transmits":
            case "userbinddevice":
            case "insdev":
                kept.computeIfAbsent(api, k -> new ArrayList<>()).add(new LinkedHashMap<>(form));
                return "true";
            case "sftudinf": {
                boolean newer = newPackage != null && newVerCode > Integer.parseInt(form.getOrDefault("VerCode", "0"));
                String data = newer ? quote("/Upd/" + newPackage.getName()) : "\"\"";
                return result(true, "", data).replace("}", ",\"total\":\"" + (newer ? "1" : "2") + "\"}");
            }
            default:
                return "false";
        }
    }

    private static String result(boolean ok, String msg, String data) {
        return "{\"result\":" + ok + ",\"msg\":" + quote(msg) + ",\"data\":" + data + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void api(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        send(ex, 200, answer(ex.getRequestURI().getPath().substring("/Api/".length()), form).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/Upd/".length());
        if (newPackage == null || !newPackage.getName().equals(name) || !newPackage.isFile()) {
            send(ex, 404, new byte[0]);
        } else {
            send(ex, 200, Files.readAllBytes(newPackage.toPath()));
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ApiServer server = new ApiServer(port, args.length > 2 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? new File(args[2]) : null);
        System.out.println("API stand-in at " + server.root());
    }
}
