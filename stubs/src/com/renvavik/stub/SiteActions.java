package com.renvavik.stub;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the site's own pages under /app/ (plain HTML, same PHPSESSID sessions as the API)
 * and the version check the app asks for.
 */
public final class SiteActions implements Actions {
    @Override
    public void register(Map<String, Handler> on) {
        on.put("page:index.php", SiteActions::index);
        on.put("page:auth.php", SiteActions::auth);
        on.put("page:ride-recording-download.php", SiteActions::recordingDownload);
        on.put("app_version_info", SiteActions::versionInfo);
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /** The site's start page: links to what the app also has natively. */
    private static Object index(Req req) {
        JSONObject u = req.user();
        if (u == null) {
            return page("Motora", "<p><a href=\"auth.php\">Entrar</a></p>");
        }
        return page("Motora", "<p>" + u.optString("email") + "</p><ul>"
                + "<li><a href=\"https://rides.example/motora/index.php?p=viagens\">Viagens</a></li>"
                + "<li><a href=\"https://rides.example/motora/passenger-financeiro.php\">Financeiro</a></li>"
                + "<li><a href=\"https://rides.example/motora/driver-financeiro.php\">Financeiro do motorista</a></li>"
                + "<li><a href=\"https://rides.example/motora/politica-privacidade.php\">Privacidade</a></li>"
                + "<li><a href=\"motora://admin\">Admin</a></li>"
                + "<li><a href=\"https://rides.example/motora/auth.php?logout=1\">Sair</a></li></ul>");
    }

    /** Login form; a POST with the right password logs this session in; logout=1 ends it. */
    private static Object auth(Req req) {
        if (req.param("logout").equals("1")) {
            req.logout();
            return page("Sessão encerrada", "<p><a href=\"auth.php\">Entrar</a></p>");
        }
        String error = "";
        if (req.method().equals("POST")) {
            JSONObject u = req.store().find("users", "email", req.param("email").toLowerCase());
            if (u != null && u.optString("password").equals(req.param("password"))) {
                req.login(u);
                return page("Bem-vindo", "<p>" + u.optString("email") + "</p><p><a href=\"index.php\">Início</a></p>");
            }
            error = "<p>E-mail ou senha inválidos.</p>";
        }
        return page("Entrar", error + "<form method=\"post\" action=\"auth.php\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Entrar</button></form>"
                + "<p><a href=\"https://rides.example/motora/forgot-password.php\">Esqueci a senha</a> · "
                + "<a href=\"https://rides.example/motora/cadastro.php\">Cadastro</a></p>");
    }

    /** A recording of the user's, while it has not expired: silence as long as the recording (WAV). */
    private static Object recordingDownload(Req req) throws Fail {
        JSONObject u = req.requireUser();
        JSONObject rec = req.store().byId("ride_recordings", req.intParam("id", 0));
        if (rec == null || rec.optInt("user_id") != u.optInt("id") || rec.optString("expires_at").compareTo(Store.now()) <= 0) {
            return page("Gravação indisponível", "<p>Gravação não encontrada ou expirada.</p>");
        }
        int rate = 1000, samples = rate * Math.max(1, rec.optInt("duration_sec", 1));
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    /** The newest release the store holds is what the store announces. */
    private static Object versionInfo(Req req) {
        JSONObject newest = null;
        for (JSONObject r : req.store().all("app_releases")) {
            if (newest == null || r.optInt("version_code") > newest.optInt("version_code")) newest = r;
        }
        int code = newest == null ? 0 : newest.optInt("version_code");
        return Store.ok("play_store_version_code", code,
                "play_update_announced", code > req.intParam("version_code", 0),
                "play_store_url", "https://play.google.com/store/apps/details?id=com.renvavik");
    }
}
