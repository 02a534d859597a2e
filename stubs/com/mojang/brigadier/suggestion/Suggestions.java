// Plain stand-in for Mojang's com.mojang.brigadier.suggestion.Suggestions: only what this project calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
