// Plain stand-in for Mojang's com.mojang.authlib.properties.Property: only what this project calls.
package com.mojang.authlib.properties;

public class Property {
}
