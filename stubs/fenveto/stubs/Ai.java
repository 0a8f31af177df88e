// Local stand-in for the Fenveto backend's AI answers (not the real service): every reply is
// computed from the request (question, material, page, topic, answers), never a fixed text.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.*;

final class Ai {
    static final String MARK = "_Composed by the local stand-in from your request, not by the study assistant._";
    private static final Set<String> STOP = Set.of("about", "above", "after", "again", "also", "because", "been", "before", "being",
            "between", "both", "could", "does", "doing", "during", "each", "explain", "from", "have", "having", "here", "into", "just",
            "like", "line", "make", "more", "most", "much", "must", "only", "other", "over", "page", "please", "same", "should", "some",
            "such", "tell", "than", "that", "their", "them", "then", "there", "these", "they", "this", "those", "through", "under",
            "very", "want", "summarise", "summarize", "describe", "define", "discuss", "were", "what", "when", "where", "which", "while", "will", "with", "would", "your", "give", "show", "mean");

    private Ai() {}

    /** Distinct content words (4+ letters, not stop words) in order of first use. */
    static List<String> terms(String text) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (String w : text.split("[^\\p{L}\\p{N}'-]+")) {
            String k = w.toLowerCase(Locale.ROOT).replaceAll("^['-]+|['-]+$", "");
            if (k.length() >= 4 && !STOP.contains(k) && !k.chars().allMatch(Character::isDigit)) out.putIfAbsent(k, w);
        }
        return new ArrayList<>(out.values());
    }

    static String list(List<String> words) {
        List<String> b = words.stream().map(w -> "**" + w + "**").toList();
        return b.size() <= 1 ? String.join("", b) : String.join(", ", b.subList(0, b.size() - 1)) + " and " + b.get(b.size() - 1);
    }

    static String chat(String question, int turn) {
        List<String> t = terms(question);
        StringBuilder sb = new StringBuilder("You asked: “").append(question.trim()).append("”\n\n");
        if (t.isEmpty()) sb.append("That question is very short. Add the course or topic so the answer can be specific.\n");
        else {
            List<String> key = t.subList(0, Math.min(3, t.size()));
            sb.append("The key terms are ").append(list(key)).append(". One way to work through it:\n\n");
            sb.append("1. Define **").append(key.get(0)).append("** in one sentence, in your own words.\n");
            if (key.size() > 1) sb.append("2. Show how **").append(key.get(0)).append("** relates to **").append(key.get(1)).append("** with one example.\n");
            sb.append(key.size() > 1 ? "3" : "2").append(". Check the result against your course notes and past questions.\n");
        }
        if (turn > 1) sb.append("\nThis is message ").append(turn).append(" in this conversation.\n");
        return sb.append("\n").append(MARK).toString();
    }

    static String document(String question, String title, int page, int pages, String pageText) {
        StringBuilder sb = new StringBuilder("From **").append(title).append("**, page ").append(page).append(" of ").append(pages);
        sb.append(pageText.isBlank() ? ": this page has no extractable text.\n\n" : ", which reads: “" + pageText.replace('\n', ' ') + "”.\n\n");
        sb.append("You asked: “").append(question.trim()).append("”\n\n");
        List<String> t = terms(question);
        List<String> onPage = t.stream().filter(w -> pageText.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT))).toList();
        if (!onPage.isEmpty()) sb.append("The page mentions ").append(list(onPage)).append(" directly; start from there.\n");
        else if (!t.isEmpty()) sb.append("The page does not mention ").append(list(t.subList(0, Math.min(3, t.size()))))
                .append(" word for word; read it around those ideas and compare with the neighbouring pages.\n");
        return sb.append("\n").append(MARK).toString();
    }

    /** Study items in the shape NativeStudyMessage renders: flashcards, objective (MCQ) or theory. */
    static JsonArray items(String mode, String topic, int count, String context) {
        List<String> t = terms(topic + " " + context);
        if (t.isEmpty()) t = List.of(topic.isBlank() ? "the material" : topic.trim());
        String subject = topic.isBlank() ? (context.isBlank() ? "this material" : context.split("\n")[0]) : topic.trim();
        JsonArray items = new JsonArray();
        for (int n = 0; n < count; n++) {
            String term = t.get(n % t.size()), other = t.get((n + 1) % t.size());
            String from = context.isBlank() ? "" : " (source: " + context.split("\n")[0] + ")";
            switch (mode) {
                case "flashcards" -> items.add(obj(
                        "front", new String[] {"What is **%s** in %s?", "Why does **%s** matter for %s?", "Give an example of **%s** from %s."}[n % 3].formatted(term, subject),
                        "back", "**" + term + "** is one of the ideas in “" + subject + "”. State it in one sentence, link it to **" + other + "** and give one example" + from + "."));
                case "objective" -> {
                    int correct = (n * 3 + 1) % 4;
                    List<String> wrong = new ArrayList<>(List.of(
                            term + " has no connection with " + subject,
                            term + " and " + (other.equals(term) ? "its opposite" : other) + " mean exactly the same thing",
                            term + " only applies outside " + subject));
                    List<String> options = new ArrayList<>(wrong);
                    options.add(correct, term + " is a key idea within " + subject);
                    items.add(obj("question", "Question " + (n + 1) + ": which statement about **" + term + "** is correct?",
                            "options", options, "correctOptionIndex", correct,
                            "explanation", "Only “" + options.get(correct) + "” is consistent with the topic “" + subject + "”" + from + "."));
                }
                default -> items.add(obj("question", "Explain **" + term + "** in the context of " + subject + " and give one worked example.",
                        "modelAnswer", term + " is part of " + subject + ". A full answer defines " + term + ", explains how it connects to " + other
                                + " and " + subject + ", and works through one example step by step.",
                        "marks", 10));
            }
        }
        return items;
    }

    /** Share of the model answer's key terms that the student's answer uses (0..1). */
    static double overlap(String model, String answer) {
        List<String> key = terms(model);
        if (key.isEmpty()) return answer.isBlank() ? 0 : 1;
        Set<String> said = new HashSet<>();
        for (String w : terms(answer)) said.add(w.toLowerCase(Locale.ROOT));
        return key.stream().filter(k -> said.contains(k.toLowerCase(Locale.ROOT))).count() / (double) key.size();
    }

    static double halves(double v) { return Math.round(v * 2) / 2.0; }

    static JsonObject grade(String question, String model, String student, double max, int photoBytes) {
        List<String> key = terms(model);
        Set<String> said = new HashSet<>();
        for (String w : terms(student)) said.add(w.toLowerCase(Locale.ROOT));
        List<String> hit = key.stream().filter(k -> said.contains(k.toLowerCase(Locale.ROOT))).toList();
        List<String> missed = key.stream().filter(k -> !hit.contains(k)).toList();
        double score = halves(overlap(model, student) * max);
        StringBuilder fb = new StringBuilder();
        if (student.isBlank() && photoBytes > 0)
            fb.append("A photo of your working was received (").append(photoBytes / 1024).append(" KB); the local stand-in marks typed text only. ");
        fb.append("You used ").append(hit.size()).append(" of ").append(key.size()).append(" key terms from the model answer");
        if (!question.isBlank()) fb.append(" to “").append(question.trim()).append("”");
        fb.append(".");
        if (!missed.isEmpty()) fb.append(" Add: ").append(String.join(", ", missed.subList(0, Math.min(5, missed.size())))).append(".");
        return obj("score", score, "maxScore", (int) Math.round(max), "feedback", fb.toString(),
                "criteria", List.of(obj("criterion", "Key terms from the model answer", "earned", score, "possible", max,
                        "evidence", String.join(", ", hit), "reason", hit.isEmpty() ? "None of the key terms appear in your answer." : "Matched " + hit.size() + " of " + key.size() + ".")));
    }
}
