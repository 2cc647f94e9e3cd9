/*
 * Small helpers for JSON and display text. They turn a JSON array into a list of its object
 * elements and read strings with null mapped to empty. They also format amounts in reais and map
 * ride status codes to Portuguese labels.
 */
package com.renvavik.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {}

    /**
     * A null array gives an empty list, never null. Elements that are not objects are skipped, so
     * the list can be shorter than the array.
     */
    public static List<JSONObject> asList(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    public static String str(JSONObject o, String key) {
        // isNull is true for a missing key and for JSON null, so both give an empty string rather
        // than the text "null".
        if (o == null || o.isNull(key)) {
            return "";
        }
        return o.optString(key, "");
    }

    /**
     * Rounds to two decimals: 0.5 gives "R$ 0,50" and -1234.5 gives "R$ -1.234,50".
     */
    public static String money(double v) {
        // Swaps the separators of the US-format output, whatever the device locale. For example,
        // "R$ 1,234.50" becomes "R$ 1.234,50".
        return String.format(Locale.US, "R$ %,.2f", v).replace(',', 'X').replace('.', ',').replace('X', '.');
    }

    /**
     * Null or empty gives a dash and unknown codes come back unchanged. The match is
     * case-sensitive, so "concluida" is not translated.
     */
    public static String rideStatusPt(String status) {
        if (status == null) {
            return "—";
        }
        switch (status) {
            case "PROCURANDO_MOTORISTA":
                return "Procurando motorista";
            case "MOTORISTA_ATRIBUIDO":
                return "Motorista aceito";
            case "MOTORISTA_A_CAMINHO":
                return "Motorista a caminho";
            case "MOTORISTA_CHEGOU":
                return "Motorista chegou";
            case "PASSAGEIRO_EMBARCOU":
                return "Embarcou";
            case "EM_ANDAMENTO":
                return "Em andamento";
            case "CONCLUIDA":
                return "Concluída";
            case "CANCELADA_PASSAGEIRO":
                return "Cancelada pelo passageiro";
            case "CANCELADA_MOTORISTA":
                return "Cancelada pelo motorista";
            case "CANCELADA_SISTEMA":
                return "Cancelada pelo sistema";
            default:
                return status.isEmpty() ? "—" : status;
        }
    }
}
