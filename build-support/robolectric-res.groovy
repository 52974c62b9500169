// generate-test-resources: package AndroidManifest.xml (+ AAR res when -Daar.res=true) into a resource apk with
// Debian's aapt, and tell Robolectric where it is through com/android/tools/test_config.properties.
def out = new File(project.build.directory, 'robolectric'); out.mkdirs()
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def apk = new File(out, 'resources.ap_')
def frameworkRes = session.userProperties['aapt.include'] ?: project.properties['aapt.include'] ?: '/usr/share/android-framework-res/framework-res.apk'
def cmd = ['aapt', 'package', '-f', '-M', manifest.absolutePath, '-I', frameworkRes, '-F', apk.absolutePath]
// Library resources are packaged too (-Daar.res=false leaves them out): Compose reads its strings from them.
def withLibRes = (session.userProperties['aar.res'] ?: project.properties['aar.res'] ?: 'true') == 'true'
if (withLibRes) {
    def libs = new File(project.build.directory, 'aar/libs.txt').readLines().findAll { it }.collect { it.split('\t') }
    def rDir = new File(project.build.directory, 'generated-test-sources/r'); rDir.deleteDir(); rDir.mkdirs()
    cmd += ['--auto-add-overlay', '-J', rDir.absolutePath]; libs.collect { it[0] }.unique().each { cmd += ['--extra-packages', it] }
    libs.each { cmd += ['-S', it[1]] }
    // aapt (v1) does not know aapt2's <id name="x"/> shorthand, and Debian's framework-res (API 29)
    // has no android:lStar (API 31), which androidx.core's colour state lists name.
    libs.each { l -> new File(l[1]).eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.name.endsWith('.xml')) {
            def t = f.text; def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:lStar"\s*\/>/, '').replaceAll(/android:lStar="[^"]*"/, '')
            if (n != t) f.text = n
        } } }
    project.addTestCompileSourceRoot(rDir.absolutePath)
}
def p = cmd.execute(); def so = new StringBuffer(), se = new StringBuffer(); p.waitForProcessOutput(so, se)
if (p.exitValue() != 0) throw new RuntimeException("aapt failed: " + se.toString().take(4000))
if (withLibRes) {
    // Debian's aapt wrote R.java for one package only; every library package gets a copy (one merged id space, as AGP does)
    def rDir = new File(project.build.directory, 'generated-test-sources/r')
    def one = null; rDir.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name == 'R.java') one = it }
    def src0 = one.text; one.delete(); def body = src0.replaceFirst(/(?m)^package [^;]+;/, '')
    def pkgs = new File(project.build.directory, 'aar/libs.txt').readLines().findAll { it }.collect { it.split('\t')[0] }.unique()
    pkgs.each { pk -> def f = new File(rDir, pk.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = "package ${pk};" + body }
}
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.lanvetro
"""
log.info("robolectric-res: ${apk} (lib res: ${withLibRes})")
