// Before kapt (generate-sources): kapt reads a copy of src/main/java without the checked-in files that
// look like processor output, so the processors' own output of the same name can't clash inside kapt.
def src = new File(project.basedir, 'src/main/java')
def dst = new File(project.build.directory, 'kapt-src')
dst.deleteDir(); dst.mkdirs()
def generated = ~/.*(Factory|_MembersInjector|_GeneratedInjector|_Impl)\.java/
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name ==~ generated) { log.info("kapt-inputs: hiding ${f.name} from kapt"); return }
    def t = new File(dst, src.toPath().relativize(f.toPath()).toString())
    t.parentFile.mkdirs(); t.bytes = f.bytes
}
// com.lanvetro.BuildConfig, as Android's build generates it (DEBUG from the android.debug property).
def bc = new File(project.build.directory, 'generated-sources/buildconfig')
def bcFile = new File(bc, 'com/lanvetro/BuildConfig.java'); bcFile.parentFile.mkdirs()
bcFile.text = """package com.lanvetro;

public final class BuildConfig {
  public static final boolean DEBUG = ${project.properties['android.debug'] ?: 'true'};
  public static final String APPLICATION_ID = "com.lanvetro";
  public static final String BUILD_TYPE = "${project.properties['android.debug'] == 'false' ? 'release' : 'debug'}";
}
"""
project.addCompileSourceRoot(bc.absolutePath)
