package com.gallaza.idenfyliveness

/**
 * The liveness module's marker: the view model looks it up by name before each entry point.
 */
class GallazaLivenessHelper
