// Stand-in for Controlify's ControllerEntity: one connected controller.
package dev.isxander.controlify.controller;

public class ControllerEntity {
}
