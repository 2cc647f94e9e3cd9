package com.renvavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Stand-in for the server's account actions: password reset, sign-up with a code, sign-up
 * documents, CEP/UF/city lookups (small table in data/account.json), legal texts and account
 * deletion. Codes the real server would send by WhatsApp or e-mail go to the store's log.
 */
public final class AccountActions implements Actions {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Sign-up fields kept on the pending registration (besides role, email and password). */
    private static final String[] REG_FIELDS = {
        "name", "legal_name", "trade_name", "cnpj", "e_phone_single", "cpf", "birth_date", "gender",
        "e_cep", "e_uf", "e_city", "e_street", "e_neighborhood", "e_house_number",
        "category", "cnh", "vehicle_model", "vehicle_color", "vehicle_plate",
    };

    @Override
    public void register(Map<String, Handler> on) {
        on.put("app_password_reset_request", this::resetRequest);
        on.put("app_password_reset_confirm", this::resetConfirm);
        on.put("app_register_send_code", this::registerSendCode);
        on.put("app_register_confirm", this::registerConfirm);
        on.put("app_register_resend_code", this::registerResend);
        on.put("app_register_upload_doc", this::uploadDoc);
        on.put("cadastro_viacep", this::viaCep);
        on.put("cadastro_ufs_list", req -> Store.ok("ufs", new JSONArray(req.store().all("ufs"))));
        on.put("cadastro_ibge_municipios", this::municipios);
        on.put("app_legal_text", this::legalText);
        on.put("account_deletion_request_start", this::deletionStart);
        on.put("account_deletion_request_verify", this::deletionVerify);
    }

    private Object resetRequest(Req req) throws Exception {
        JSONObject user = findUser(req.store(), req.param("login_id"));
        if (user == null) throw new Fail("Nenhuma conta encontrada para este e-mail, CPF ou celular.");
        JSONObject reset = req.store().insert("password_resets", new JSONObject()
                .put("token", token()).put("user_id", user.getInt("id")).put("code", code())
                .put("used", 0).put("created_at", Store.now()));
        String channel = req.has("code_channel") ? req.param("code_channel") : "email";
        req.store().log("password_reset " + channel + " to " + user.optString("email")
                + " code=" + reset.getString("code"));
        return Store.ok("token", reset.getString("token"),
                "message", "Código enviado por " + ("whatsapp".equals(channel) ? "WhatsApp." : "e-mail."));
    }

    private Object resetConfirm(Req req) throws Exception {
        JSONObject reset = req.store().find("password_resets", "token", req.param("token"));
        if (reset == null || reset.optInt("used") == 1) throw new Fail("Solicitação inválida ou expirada.");
        if (!reset.getString("code").equals(req.param("code"))) throw new Fail("Código incorreto.");
        String password = req.param("new_password");
        if (password.length() < 6) throw new Fail("A nova senha deve ter pelo menos 6 caracteres.");
        JSONObject user = req.store().byId("users", reset.getInt("user_id"));
        if (user == null) throw new Fail("Conta não encontrada.");
        user.put("password", password);
        reset.put("used", 1);
        return Store.ok("message", "Senha alterada. Entre com a nova senha.");
    }

    private Object registerSendCode(Req req) throws Exception {
        String role = req.param("role");
        if (!role.matches("passageiro|motorista|empresa")) throw new Fail("Tipo de cadastro inválido.");
        if (!req.has("name")) throw new Fail("Informe o nome.");
        String email = checkNewEmail(req.store(), req.param("email"));
        if (req.param("password").length() < 6) throw new Fail("A senha deve ter pelo menos 6 caracteres.");
        if (!"1".equals(req.param("terms_accepted"))) throw new Fail("Aceite os termos para continuar.");
        if ("motorista".equals(role) && !req.has("category")) throw new Fail("Escolha o tipo de motorista.");
        if ("empresa".equals(role) && !req.has("cnpj")) throw new Fail("Informe o CNPJ.");
        JSONObject fields = new JSONObject();
        for (String k : REG_FIELDS) fields.put(k, req.param(k));
        Object docs = req.session().get("register_docs");
        JSONObject reg = req.store().insert("registrations", new JSONObject()
                .put("token", token()).put("code", code()).put("role", role).put("email", email)
                .put("password", req.param("password")).put("fields", fields)
                .put("docs", docs != null ? docs : new JSONArray())
                .put("status", "pending").put("created_at", Store.now()));
        sendRegisterCode(req.store(), reg);
        return Store.ok("token", reg.getString("token"), "message", "Enviamos um código para " + email + ".");
    }

    private Object registerConfirm(Req req) throws Exception {
        JSONObject reg = pendingRegistration(req);
        if (!reg.getString("code").equals(req.param("code"))) throw new Fail("Código incorreto.");
        checkNewEmail(req.store(), reg.getString("email"));
        JSONObject f = reg.getJSONObject("fields");
        String role = reg.getString("role");
        JSONObject user = new JSONObject()
                .put("email", reg.getString("email")).put("password", reg.getString("password"))
                .put("role", role).put("name", f.optString("name")).put("phone", f.optString("e_phone_single"))
                .put("is_active", 1).put("created_at", Store.now());
        if ("passageiro".equals(role)) user.put("passenger_gender", f.optString("gender"));
        if ("motorista".equals(role)) {
            user.put("is_lifetime", 0).put("category", f.optString("category")).put("gender", f.optString("gender"))
                    .put("vehicle", (f.optString("vehicle_model") + " " + f.optString("vehicle_color")
                            + " " + f.optString("vehicle_plate")).trim())
                    .put("docs", reg.getJSONArray("docs"));
        }
        req.store().insert("users", user);
        reg.put("status", "confirmed").put("user_id", user.getInt("id"));
        req.session().remove("register_docs");
        req.login(user);
        return Store.ok("email", user.getString("email"), "role", role,
                "message", "Cadastro confirmado.");
    }

    private Object registerResend(Req req) throws Exception {
        JSONObject reg = pendingRegistration(req);
        if (req.has("email")) reg.put("email", checkNewEmail(req.store(), req.param("email")));
        reg.put("code", code());
        sendRegisterCode(req.store(), reg);
        return Store.ok("email", reg.getString("email"),
                "message", "Enviamos um novo código para " + reg.getString("email") + ".");
    }

    /** Kept in the session until the sign-up it belongs to sends its code. */
    private Object uploadDoc(Req req) throws Exception {
        byte[] file = req.file("file");
        if (file == null || file.length == 0) throw new Fail("Envie o arquivo do documento.");
        String type = req.has("doc_type") ? req.param("doc_type") : "doc";
        JSONObject doc = req.store().insert("register_docs", new JSONObject()
                .put("doc_type", type).put("size", file.length).put("created_at", Store.now()));
        JSONArray docs = (JSONArray) req.session().computeIfAbsent("register_docs", k -> new JSONArray());
        docs.put(new JSONObject().put("id", doc.getInt("id")).put("doc_type", type));
        return Store.ok("doc_id", doc.getInt("id"), "doc_type", type, "message", "Documento recebido.");
    }

    private Object viaCep(Req req) throws Exception {
        String cep = req.param("cep").replaceAll("\\D", "");
        if (cep.length() != 8) throw new Fail("CEP inválido.");
        JSONObject row = req.store().find("ceps", "cep", cep);
        if (row == null) throw new Fail("CEP não encontrado.");
        return Store.ok("cep", cep, "logradouro", row.optString("logradouro"), "bairro", row.optString("bairro"),
                "localidade", row.optString("localidade"), "uf", row.optString("uf"));
    }

    private Object municipios(Req req) throws Exception {
        String uf = req.param("uf").toUpperCase();
        if (uf.isEmpty()) throw new Fail("Informe a UF.");
        JSONArray out = new JSONArray();
        for (JSONObject m : req.store().where("municipios", m -> uf.equals(m.optString("uf")))) {
            out.put(new JSONObject().put("nome", m.optString("nome")));
        }
        return Store.ok("uf", uf, "municipios", out);
    }

    private Object legalText(Req req) throws Exception {
        JSONObject page = req.store().find("legal_texts", "page", req.param("page"));
        if (page == null) throw new Fail("Texto não encontrado.");
        return Store.ok("page", page.optString("page"), "title", page.optString("title"), "text", page.optString("text"));
    }

    private Object deletionStart(Req req) throws Exception {
        JSONObject user = req.has("identifier") ? findUser(req.store(), req.param("identifier")) : req.user();
        if (user == null) throw new Fail("Nenhuma conta encontrada para este identificador.");
        if (!"1".equals(req.param("confirm_full_delete"))) throw new Fail("Confirme a exclusão completa.");
        JSONObject r = req.store().insert("account_deletion_requests", new JSONObject()
                .put("user_id", user.getInt("id")).put("email", user.optString("email"))
                .put("role", user.optString("role")).put("reason_text", req.param("reason_text"))
                .put("notes_text", req.param("notes_text")).put("code", code())
                .put("status", "awaiting_code").put("created_at", Store.now()));
        req.store().log("account_deletion to " + user.optString("email") + " code=" + r.getString("code"));
        return Store.ok("request_id", r.getInt("id"), "message", "Código enviado.");
    }

    private Object deletionVerify(Req req) throws Exception {
        JSONObject r = req.store().byId("account_deletion_requests", req.intParam("request_id", 0));
        if (r == null || !"awaiting_code".equals(r.optString("status"))) throw new Fail("Solicitação não encontrada.");
        if (!r.getString("code").equals(req.param("code"))) throw new Fail("Código incorreto.");
        r.put("status", "pending").put("verified_at", Store.now());
        JSONObject user = req.store().byId("users", r.getInt("user_id"));
        if (user != null) user.put("is_active", 0);
        JSONObject me = req.user();
        if (me != null && me.getInt("id") == r.getInt("user_id")) req.logout();
        return Store.ok("request_id", r.getInt("id"), "status", "pending",
                "message", "Pedido de exclusão confirmado.");
    }

    private static JSONObject pendingRegistration(Req req) throws Exception {
        JSONObject reg = req.store().find("registrations", "token", req.param("token"));
        if (reg == null || !"pending".equals(reg.optString("status"))) {
            throw new Fail("Cadastro não encontrado ou já confirmado. Comece de novo.");
        }
        return reg;
    }

    private static String checkNewEmail(Store store, String email) throws Exception {
        String e = email.trim().toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("E-mail inválido.");
        if (!store.where("users", u -> e.equalsIgnoreCase(u.optString("email"))).isEmpty()) {
            throw new Fail("Este e-mail já está cadastrado.");
        }
        return e;
    }

    private static void sendRegisterCode(Store store, JSONObject reg) throws Exception {
        store.log("register email to " + reg.getString("email") + " code=" + reg.getString("code"));
    }

    /** A login id is an e-mail, or the digits of a phone or CPF. */
    private static JSONObject findUser(Store store, String loginId) {
        String id = loginId.trim();
        String digits = id.replaceAll("\\D", "");
        for (JSONObject u : store.all("users")) {
            if (id.isEmpty()) break;
            if (id.equalsIgnoreCase(u.optString("email"))) return u;
            if (!id.contains("@") && !digits.isEmpty()
                    && (digits.equals(u.optString("phone").replaceAll("\\D", ""))
                    || digits.equals(u.optString("cpf").replaceAll("\\D", "")))) {
                return u;
            }
        }
        return null;
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }
}
